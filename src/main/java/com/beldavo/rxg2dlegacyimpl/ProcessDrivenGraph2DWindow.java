/*
 * A Swing window that plots 2D series. Series, axis ranges, labels and style values live in
 * fields. The panel's paintComponent and getImage both call drawGraph, which reads those fields
 * and the Options checkboxes on every paint. Data arrives through addSystem, through data files
 * read by plotFile, or through a Properties file that can also set labels, ranges, options and
 * data files. fitRange grows or replaces axis ranges, only on auto-ranged axes when asked. A
 * daemon Timer debounces buffered updates under one lock, and waitForInterruptable blocks until no
 * task is pending.
 */
package com.beldavo.rxg2dlegacyimpl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/**
 * <p>
 * グラフを描画するウィンドウで、グラフ処理のメイン処理コアです。
 * </p>
 */
public class ProcessDrivenGraph2DWindow extends JFrame {

	// === 定数 ===

	/**
	 * 系列ごとの描画色
	 */
	private static final Color[] PALETTE = {Color.BLUE, Color.RED, new Color(0, 150, 0),
			Color.MAGENTA, Color.ORANGE, Color.CYAN};

	/**
	 * 描画領域の余白（左、上、右、下）
	 */
	private static final int LEFT = 70, TOP = 40, RIGHT = 30, BOTTOM = 50;

	// === オプションメニュー項目 ===

	/**
	 * 点で描画
	 */
	public JCheckBoxMenuItem withPointsBox = new JCheckBoxMenuItem("Points", false);

	/**
	 * 線で描画
	 */
	public JCheckBoxMenuItem withLinesBox = new JCheckBoxMenuItem("Lines", true);

	/**
	 * ドットで描画
	 */
	public JCheckBoxMenuItem withDotsBox = new JCheckBoxMenuItem("Dots", false);

	/**
	 * x軸を対数表示
	 */
	public JCheckBoxMenuItem lnXBox = new JCheckBoxMenuItem("Log X", false);

	/**
	 * y軸を対数表示
	 */
	public JCheckBoxMenuItem lnYBox = new JCheckBoxMenuItem("Log Y", false);

	/**
	 * 背景を灰色に
	 */
	public JCheckBoxMenuItem withGrayScreenBox = new JCheckBoxMenuItem("Gray Screen", false);

	/**
	 * グリッド線を表示
	 */
	public JCheckBoxMenuItem withGridLineBox = new JCheckBoxMenuItem("Grid Lines", false);

	/**
	 * 枠を表示
	 */
	public JCheckBoxMenuItem withFrameBox = new JCheckBoxMenuItem("Frame", true);

	/**
	 * 目盛を表示
	 */
	public JCheckBoxMenuItem withScaleBox = new JCheckBoxMenuItem("Scale", true);

	/**
	 * オプションメニューの全項目
	 */
	private final JCheckBoxMenuItem[] optionBoxes = {this.withPointsBox, this.withLinesBox, this.withDotsBox,
			this.lnXBox, this.lnYBox, this.withGrayScreenBox, this.withGridLineBox, this.withFrameBox, this.withScaleBox};

	// === 状態保存 ===

	/**
	 * 点描画の要求状態
	 */
	public boolean withPointsStatusStock = false;

	/**
	 * 線描画の要求状態
	 */
	public boolean withLinesStatusStock = true;

	// === 非同期描画用バッファ ===

	/**
	 * 非同期描画を待つx座標データ
	 */
	public double[][] xDataBuffer = null;

	/**
	 * 非同期描画を待つy座標データ
	 */
	public double[][] yDataBuffer = null;

	/**
	 * バッファに未描画のデータがあるかどうか
	 */
	public boolean dataBuffered = false;

	// === グラフ内容 ===

	/**
	 * 描画する系列（各要素は {x, y}）
	 */
	private final List<double[][]> systems = new CopyOnWriteArrayList<double[][]>();

	/**
	 * x軸の表示範囲 {min, max}
	 */
	private double[] xRange = {0, 1};

	/**
	 * y軸の表示範囲 {min, max}
	 */
	private double[] yRange = {0, 1};

	/**
	 * x軸の自動範囲設定
	 */
	private boolean automaticSetRangeX = true;

	/**
	 * y軸の自動範囲設定
	 */
	private boolean automaticSetRangeY = true;

	/**
	 * x軸名
	 */
	private String xName = "";

	/**
	 * y軸名
	 */
	private String yName = "";

	/**
	 * グラフタイトル
	 */
	private String graphTitle = "";

	/**
	 * タイトルのフォントスタイル
	 */
	private int titleStyle = Font.PLAIN;

	/**
	 * 凡例
	 */
	private String[] graphLegend = {};

	/**
	 * 線の太さ
	 */
	private float lineWidth = 2.0f;

	/**
	 * 点の半径
	 */
	private int pointRadius = 3;

	// === 描画パネル・スレッド管理 ===

	/**
	 * グラフを表示するパネル
	 */
	private final JPanel graphPanel = new JPanel() {
		@Override
		protected void paintComponent(Graphics g) {
			// drawGraph fills the whole panel with the background first, so it paints every pixel
			// itself.
			drawGraph((Graphics2D) g, getWidth(), getHeight());
		}
	};

	/**
	 * 割り込み処理用タイマー
	 */
	private final Timer timer = new Timer(true);

	/**
	 * 実行待ちの割り込み処理
	 */
	private TimerTask interruption = null;

	/**
	 * 割り込み処理の同期用ロック
	 */
	private final Object lock = new Object();

	// === コンストラクタ ===

	/**
	 * 640x480 のグラフ領域とオプションメニューを持つウィンドウを生成します。
	 */
	public ProcessDrivenGraph2DWindow() {
		// The menu lists the boxes in optionBoxes order, which the key list in
		// loadConfigurationFile depends on.
		JMenu menu = new JMenu("Options");
		for (JCheckBoxMenuItem box : this.optionBoxes) {
			menu.add(box);
			// The listener fires on any change of state, whether from a user click or from
			// setState in code, so each change repaints the graph.
			box.addItemListener(e -> repaintGraph());
		}
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		setJMenuBar(menuBar);
		add(this.graphPanel);
		// The preferred size applies to the plot panel, and pack then sizes the frame around it
		// and the menu bar.
		setWindowSizeByScreenSize(640, 480);
	}

	// === 系列操作 ===

	/**
	 * 点描画の状態を設定します。
	 */
	public void setWithPointsState(boolean state) {
		// setState fires the item listener when the state changes, which repaints the graph.
		this.withPointsBox.setState(state);
	}

	/**
	 * 線描画の状態を設定します。
	 */
	public void setWithLinesState(boolean state) {
		this.withLinesBox.setState(state);
	}

	/**
	 * すべての系列を消去します。
	 */
	public void format() {
		this.systems.clear();
		repaintGraph();
	}

	/**
	 * 系列を1つ追加します。
	 */
	public void addSystem(double[] x, double[] y) {
		// The caller's arrays are stored by reference inside a new pair. Nothing here refits
		// ranges or repaints, so callers follow up with fitRange and repaintGraph.
		this.systems.add(new double[][] {x, y});
	}

	/**
	 * 描画中の系列を置き換え、表示範囲を合わせます。
	 */
	private void replaceSystems(double[][] x, double[][] y) {
		// format repaints while the list is empty. The systems list is a CopyOnWriteArrayList, so
		// a paint on another thread iterates a snapshot rather than failing on this clear-and-add.
		format();
		for (int i = 0; i < x.length; i++) addSystem(x[i], y[i]);
		// replace=true makes the data alone decide the range. autoOnly=true leaves untouched any
		// axis whose auto ranging is off.
		fitRange(x, y, true, true);
	}

	/**
	 * データに合わせて表示範囲を設定します。
	 */
	public void fitRange(double[] x, double[] y, boolean replace, boolean autoOnly) {
		fitRange(new double[][] {x}, new double[][] {y}, replace, autoOnly);
	}

	/**
	 * データに合わせて表示範囲を設定します。{@code replace} が偽なら現在の範囲を広げ、
	 * {@code autoOnly} が真なら自動範囲設定が有効な軸のみ設定します。
	 */
	public void fitRange(double[][] x, double[][] y, boolean replace, boolean autoOnly) {
		// With autoOnly false both axes are fitted regardless of their auto flags.
		if (autoOnly == false || this.automaticSetRangeX == true) this.xRange = fit(this.xRange, x, replace);
		if (autoOnly == false || this.automaticSetRangeY == true) this.yRange = fit(this.yRange, y, replace);
	}

	/**
	 * 範囲をデータに合わせたものを返します。幅0の範囲は広げます。
	 */
	private static double[] fit(double[] range, double[][] data, boolean replace) {
		// Replace starts from infinities so only the data counts. Otherwise it starts from the
		// current range, so the result can only grow, e.g. {0,1} with data 0..10 gives {0,10}.
		double min = replace == true ? Double.POSITIVE_INFINITY : range[0];
		double max = replace == true ? Double.NEGATIVE_INFINITY : range[1];
		for (double[] values : data) {
			for (double v : values) {
				if (v < min) min = v;
				if (v > max) max = v;
			}
		}
		// No values at all (empty arrays with replace) leave min above max, and the old range is
		// returned unchanged.
		if (min > max) return range;
		if (min == max) {
			// A zero-width range is widened because toPixel divides by its width, e.g. all values
			// 5 give {4.5, 5.5} and all zeros give {-1, 1}.
			double margin = min == 0 ? 1 : Math.abs(min) / 10;
			min -= margin;
			max += margin;
		}
		return new double[] {min, max};
	}

	// === 表示設定 ===

	/**
	 * x軸の表示範囲を設定します。
	 */
	public void setXRange(double min, double max) {
		// The auto flag is not changed, so a later automatic fit can overwrite this range unless
		// auto ranging is turned off.
		this.xRange = new double[] {min, max};
		repaintGraph();
	}

	/**
	 * y軸の表示範囲を設定します。
	 */
	public void setYRange(double min, double max) {
		this.yRange = new double[] {min, max};
		repaintGraph();
	}

	/**
	 * x軸の自動範囲設定を設定します。
	 */
	public void setAutomaticSetRangeX(boolean enabled) {
		// Only stored; it takes effect at the next fitRange call.
		this.automaticSetRangeX = enabled;
	}

	/**
	 * y軸の自動範囲設定を設定します。
	 */
	public void setAutomaticSetRangeY(boolean enabled) {
		this.automaticSetRangeY = enabled;
	}

	/**
	 * x軸の自動範囲設定を取得します。
	 */
	public boolean isAutomaticSetRangeX() {
		return this.automaticSetRangeX;
	}

	/**
	 * y軸の自動範囲設定を取得します。
	 */
	public boolean isAutomaticSetRangeY() {
		return this.automaticSetRangeY;
	}

	/**
	 * x軸名を設定します。
	 */
	public void setXName(String xName) {
		this.xName = xName;
		repaintGraph();
	}

	/**
	 * y軸名を設定します。
	 */
	public void setYName(String yName) {
		this.yName = yName;
		repaintGraph();
	}

	/**
	 * グラフタイトルを太字・斜体の指定とともに設定します。
	 */
	public void setGraphTitle(String title, boolean bold, boolean italic) {
		this.graphTitle = title;
		// Font.BOLD and Font.ITALIC are bit flags, so both give BOLD|ITALIC and neither gives 0,
		// which is Font.PLAIN. No repaint happens here.
		this.titleStyle = (bold == true ? Font.BOLD : 0) | (italic == true ? Font.ITALIC : 0);
	}

	/**
	 * 凡例を設定します。i番目が系列iの名前です。
	 */
	public void setGraphLegend(String[] legend) {
		// Kept by reference; drawGraph draws one entry per element whatever the number of series.
		this.graphLegend = legend;
	}

	/**
	 * 線の太さを設定します。
	 */
	public void setLineWidth(float lineWidth) {
		// Applied at the next paint, since this setter does not repaint.
		this.lineWidth = lineWidth;
	}

	/**
	 * 点の半径を設定します。
	 */
	public void setPointRadius(int pointRadius) {
		this.pointRadius = pointRadius;
	}

	/**
	 * グラフ領域が指定サイズになるようにウィンドウの大きさを設定します。
	 */
	public void setWindowSizeByScreenSize(int width, int height) {
		this.graphPanel.setPreferredSize(new Dimension(width, height));
		pack();
	}

	// === ファイル ===

	/**
	 * データファイルを描画します。
	 */
	public void plotFile(String path) throws IOException {
		plotFile(new String[] {path});
	}

	/**
	 * 複数のデータファイルの系列で、描画中の系列を置き換えます。
	 */
	public void plotFile(String[] paths) throws IOException {
		// Every file is read before replaceSystems runs, so an exception from any file leaves the
		// current series as they were.
		List<double[]> xs = new ArrayList<double[]>(), ys = new ArrayList<double[]>();
		for (String path : paths) readDataFile(path, xs, ys);
		replaceSystems(xs.toArray(new double[0][]), ys.toArray(new double[0][]));
		// The repaint inside format ran before the new series were added, so this one shows them.
		repaintGraph();
	}

	/**
	 * データファイルを読み、列2以降の各列を1系列として追加します。
	 */
	private static void readDataFile(String path, List<double[]> xs, List<double[]> ys) throws IOException {
		List<double[]> rows = new ArrayList<double[]>();
		int columns = 0;
		// readAllLines decodes the file as UTF-8 and holds all of it in memory.
		for (String line : Files.readAllLines(Paths.get(path))) {
			line = line.trim();
			if (line.isEmpty() == true || line.startsWith("#") == true) continue;
			// Fields split on runs of commas, tabs and spaces, so "1\t1 0" yields {1, 1, 0}.
			String[] fields = line.split("[,\\t ]+");
			double[] row = new double[fields.length];
			try {
				for (int i = 0; i < fields.length; i++) row[i] = Double.parseDouble(fields[i]);
			} catch (NumberFormatException ex) {
				// One unparseable field drops the whole line, such as a header "x,a,b".
				continue;
			}
			rows.add(row);
			// columns tracks the widest row, which sets how many series come out.
			columns = Math.max(columns, row.length);
		}
		// The path goes into the message so the caller can tell which file held no numeric rows.
		if (rows.isEmpty() == true) throw new IOException("not a data file: " + path);
		// Column 0 is x and each column c from 1 up is one series. Rows {0,0,1} and {1,1,0} give
		// series (x{0,1}, y{0,1}) and (x{0,1}, y{1,0}). A one-column file yields no series.
		for (int c = 1; c < columns; c++) {
			double[] x = new double[rows.size()], y = new double[rows.size()];
			int n = 0;
			for (double[] row : rows) {
				// Rows too short for column c are skipped, and copyOf trims both arrays to the n
				// points actually filled.
				if (row.length <= c) continue;
				x[n] = row[0];
				y[n++] = row[c];
			}
			xs.add(Arrays.copyOf(x, n));
			ys.add(Arrays.copyOf(y, n));
		}
	}

	/**
	 * グラフ設定ファイル（Properties 形式）の各項目を適用し、再描画します。
	 */
	public void loadConfigurationFile(String path) throws IOException {
		Properties p = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(path))) {
			p.load(reader);
		}
		// A title from the file is always plain, neither bold nor italic.
		if (p.getProperty("title") != null) setGraphTitle(p.getProperty("title"), false, false);
		if (p.getProperty("xLabel") != null) setXName(p.getProperty("xLabel"));
		if (p.getProperty("yLabel") != null) setYName(p.getProperty("yLabel"));
		if (p.getProperty("xRange") != null) {
			String[] r = p.getProperty("xRange").split(",");
			// Auto ranging is turned off before the range is set, so data files loaded further
			// down keep this x range.
			setAutomaticSetRangeX(false);
			setXRange(Double.parseDouble(r[0].trim()), Double.parseDouble(r[1].trim()));
		}
		if (p.getProperty("yRange") != null) {
			String[] r = p.getProperty("yRange").split(",");
			setAutomaticSetRangeY(false);
			setYRange(Double.parseDouble(r[0].trim()), Double.parseDouble(r[1].trim()));
		}
		// Legends are comma-separated, and spaces around each comma are dropped.
		if (p.getProperty("legends") != null) setGraphLegend(p.getProperty("legends").trim().split("\\s*,\\s*"));
		if (p.getProperty("lineWidth") != null) setLineWidth(Float.parseFloat(p.getProperty("lineWidth").trim()));
		if (p.getProperty("pointRadius") != null) setPointRadius(Integer.parseInt(p.getProperty("pointRadius").trim()));
		// The keys follow optionBoxes order, so keys[i] sets box i. parseBoolean yields true only
		// for "true", ignoring case, and false for anything else.
		String[] keys = {"point", "line", "dot", "logX", "logY", "grayScreen", "grid", "frame", "scale"};
		for (int i = 0; i < keys.length; i++) {
			if (p.getProperty(keys[i]) != null) this.optionBoxes[i].setState(Boolean.parseBoolean(p.getProperty(keys[i]).trim()));
		}
		if (p.getProperty("dataFiles") != null) {
			String[] files = p.getProperty("dataFiles").trim().split("\\s*,\\s*");
			// Data file names resolve against the config file's folder, and absolute names stay as
			// given.
			Path folder = Paths.get(path).toAbsolutePath().getParent();
			for (int i = 0; i < files.length; i++) files[i] = folder.resolve(files[i]).toString();
			// plotFile replaces every current series with the files' series.
			plotFile(files);
		}
		repaintGraph();
	}

	// === 描画 ===

	/**
	 * ウィンドウのグラフを再描画します。
	 */
	public void repaintGraph() {
		// repaint only queues a request; the drawing runs later on the Swing event thread.
		this.graphPanel.repaint();
	}

	/**
	 * 現在のグラフをグラフ領域の大きさのイメージとして返します。
	 */
	public Image getImage() {
		// The image matches the panel's current size, which pack in the constructor gives a value.
		BufferedImage image = new BufferedImage(this.graphPanel.getWidth(), this.graphPanel.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// This uses the same drawing as the screen but runs on the caller's thread, so it reflects
		// the series at call time.
		drawGraph(g, image.getWidth(), image.getHeight());
		g.dispose();
		return image;
	}

	/**
	 * グラフ全体を描画します。
	 */
	private void drawGraph(Graphics2D g, int width, int height) {
		// At 640x480 the plot area is 540x390 with its bottom edge at y=430.
		int plotWidth = width - LEFT - RIGHT, plotHeight = height - TOP - BOTTOM, bottom = TOP + plotHeight;
		boolean[] log = {this.lnXBox.getState(), this.lnYBox.getState()};
		// Log axes are drawn in log10 units, so a log range {0,2} covers 1 to 100.
		double[][] ranges = {axisRange(this.xRange, log[0], 0), axisRange(this.yRange, log[1], 1)};
		FontMetrics metrics = g.getFontMetrics();

		// 背景
		g.setColor(this.withGrayScreenBox.getState() == true ? Color.LIGHT_GRAY : Color.WHITE);
		g.fillRect(0, 0, width, height);

		// グリッド線と目盛
		for (int axis = 0; axis < 2; axis++) {
			double[] range = ranges[axis];
			double step = tickStep(range[1] - range[0], log[axis]);
			// k starts at the first multiple of step at or above min. The step/1e6 slack keeps the
			// last tick when rounding puts k*step a hair above max. step > 0 ends the loop at once
			// when step is 0 or NaN.
			for (long k = (long) Math.ceil(range[0] / step); step > 0 && k * step <= range[1] + step / 1e6; k++) {
				// The y axis uses origin bottom and a negative length, so larger values go up.
				int p = axis == 0 ? toPixel(k * step, range, LEFT, plotWidth) : toPixel(k * step, range, bottom, -plotHeight);
				// Log axes label 10^(k*step). Rounding to ten significant digits turns 3*0.1 =
				// 0.30000000000000004 into "0.3".
				String text = new BigDecimal(log[axis] == true ? Math.pow(10, k * step) : k * step)
						.round(new MathContext(10)).stripTrailingZeros().toPlainString();
				if (this.withGridLineBox.getState() == true) {
					g.setColor(Color.GRAY);
					if (axis == 0) g.drawLine(p, TOP, p, bottom);
					else g.drawLine(LEFT, p, LEFT + plotWidth, p);
				}
				if (this.withScaleBox.getState() == true) {
					g.setColor(Color.BLACK);
					if (axis == 0) {
						g.drawLine(p, bottom, p, bottom - 5);
						// x labels sit centred under their tick, 15 px below the plot.
						g.drawString(text, p - metrics.stringWidth(text) / 2, bottom + 15);
					} else {
						g.drawLine(LEFT, p, LEFT + 5, p);
						// y labels end 4 px left of the axis and are shifted 4 px down to sit on
						// the tick.
						g.drawString(text, LEFT - metrics.stringWidth(text) - 4, p + 4);
					}
				}
			}
		}

		// 系列
		Graphics2D plot = (Graphics2D) g.create(LEFT, TOP, plotWidth + 1, plotHeight + 1);
		// The plot context has its origin at (LEFT, TOP) and clips to the plot area plus one
		// pixel, so toPixel uses origin 0 and points on the far edges still show. The stroke set
		// here affects only this context.
		plot.setStroke(new BasicStroke(this.lineWidth));
		int r = this.pointRadius, index = 0;
		for (double[][] system : this.systems) {
			// Series colours cycle through the six palette entries by series index, the same index
			// the legend uses.
			plot.setColor(PALETTE[index++ % PALETTE.length]);
			int lastX = 0, lastY = 0;
			boolean hasLast = false;
			// Pairs run only up to the shorter of the two arrays.
			for (int i = 0; i < system[0].length && i < system[1].length; i++) {
				double x = system[0][i], y = system[1][i];
				// Points that cannot go on a log axis are skipped, and the next drawn line joins
				// the last plotted point to the next usable one.
				if ((log[0] == true && x <= 0) || (log[1] == true && y <= 0)) continue;
				int px = toPixel(log[0] == true ? Math.log10(x) : x, ranges[0], 0, plotWidth);
				int py = toPixel(log[1] == true ? Math.log10(y) : y, ranges[1], plotHeight, -plotHeight);
				if (this.withLinesBox.getState() == true && hasLast == true) plot.drawLine(lastX, lastY, px, py);
				// The circle is centred on the point with diameter 2r.
				if (this.withPointsBox.getState() == true) plot.drawOval(px - r, py - r, 2 * r, 2 * r);
				if (this.withDotsBox.getState() == true) plot.fillRect(px, py, 1, 1);
				lastX = px;
				lastY = py;
				hasLast = true;
			}
		}
		plot.dispose();

		// 枠
		g.setColor(Color.BLACK);
		// The frame is drawn after the series so it lies on top of them.
		if (this.withFrameBox.getState() == true) g.drawRect(LEFT, TOP, plotWidth, plotHeight);

		// 軸名
		g.drawString(this.xName, LEFT + (plotWidth - metrics.stringWidth(this.xName)) / 2, height - 12);
		Graphics2D rotated = (Graphics2D) g.create();
		rotated.rotate(-Math.PI / 2);
		// After the -90 degree rotation, user (u, v) maps to device (v, -u). The name therefore
		// starts at device y = TOP + (plotHeight + width)/2 and reads upward, centred on the plot
		// at x = 16.
		rotated.drawString(this.yName, -(TOP + (plotHeight + metrics.stringWidth(this.yName)) / 2), 16);
		rotated.dispose();

		// 凡例
		for (int i = 0; i < this.graphLegend.length; i++) {
			g.setColor(PALETTE[i % PALETTE.length]);
			// Legend entries are right-aligned 8 px inside the plot's right edge, one per 16 px
			// row below TOP.
			g.drawString(this.graphLegend[i], LEFT + plotWidth - metrics.stringWidth(this.graphLegend[i]) - 8, TOP + 16 * (i + 1));
		}

		// タイトル
		g.setColor(Color.BLACK);
		// The title font is set last so the earlier text keeps the default font, and its metrics
		// are re-read for the new size.
		g.setFont(new Font(Font.SANS_SERIF, this.titleStyle, 16));
		g.drawString(this.graphTitle, (width - g.getFontMetrics().stringWidth(this.graphTitle)) / 2, TOP - 14);
	}

	/**
	 * 描画に使う軸の範囲を返します。対数軸では正の値の範囲の常用対数です。
	 */
	private double[] axisRange(double[] range, boolean log, int axis) {
		// Linear axes use the stored range itself.
		if (log == false) return range;
		// min becomes the smallest positive value among range[0] and that axis of every series, or
		// 1 when there is none. With range {-1, 100} and positive data 1..100 the result is {0,
		// 2}.
		double min = range[0] > 0 ? range[0] : Double.MAX_VALUE;
		for (double[][] system : this.systems) {
			for (double v : system[axis]) {
				if (v > 0 && v < min) min = v;
			}
		}
		if (min == Double.MAX_VALUE) min = 1;
		// When range[1] is not above min, the axis spans one decade above min.
		return new double[] {Math.log10(min), Math.log10(range[1] > min ? range[1] : min * 10)};
	}

	/**
	 * 目盛の間隔（1, 2, 5 × 10^n、対数軸では1以上）を返します。
	 */
	private static double tickStep(double span, boolean log) {
		// The starting step is 10^floor(log10(span/5)), so span/step falls in [5, 50). Multiplying
		// by 5 or 2 then gives about 5 to 12 intervals, e.g. span 30 gives 5, span 15 gives 2 and
		// span 10 gives 1.
		double step = Math.pow(10, Math.floor(Math.log10(span / 5)));
		if (span / step > 25) step *= 5;
		else if (span / step > 10) step *= 2;
		// Log axes step at least one whole decade; a log span of 2 gives 0.2, raised to 1.
		return log == true ? Math.max(1, step) : step;
	}

	/**
	 * 値を画素位置に変換します。
	 */
	private static int toPixel(double value, double[] range, int origin, int length) {
		// With range {0,1}, origin 0 and length 540, value 0.5 maps to 270.
		return origin + (int) Math.round((value - range[0]) / (range[1] - range[0]) * length);
	}

	// === 非同期描画 ===

	/**
	 * 割り込み処理（バッファの描画と再描画）のタイマーを（再）起動します。
	 */
	public void scheduleInterruptionTimer() {
		synchronized (this.lock) {
			// Cancelling the pending task means calls within 50 ms of each other end in a single
			// run.
			if (this.interruption != null) this.interruption.cancel();
			this.interruption = new TimerTask() {
				@Override
				public void run() {
					// The task passes itself so runInterruption can tell whether it is still the
					// current one.
					runInterruption(this);
				}
			};
			this.timer.schedule(this.interruption, 50);
		}
	}

	/**
	 * 割り込み処理を実行します。
	 */
	private void runInterruption(TimerTask task) {
		synchronized (this.lock) {
			try {
				// Buffered data replaces the series and refits ranges. The flag is cleared so
				// later runs do not replace again.
				if (this.dataBuffered == true) {
					replaceSystems(this.xDataBuffer, this.yDataBuffer);
					this.dataBuffered = false;
				}
				repaintGraph();
			} finally {
				// interruption is cleared only if no newer task has replaced this one, so waiters
				// keep waiting for the newer task. The finally block wakes them even if the
				// replacement throws.
				if (this.interruption == task) {
					this.interruption = null;
					this.lock.notifyAll();
				}
			}
		}
	}

	/**
	 * 実行待ちの割り込み処理が無くなるまで待ちます。
	 */
	public void waitForInterruptable() {
		synchronized (this.lock) {
			// The loop rechecks the condition because a wakeup can come while a newer task is
			// still pending.
			while (this.interruption != null) {
				try {
					this.lock.wait();
				} catch (InterruptedException ex) {
					// The interrupt flag is restored and the method returns without waiting
					// further.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * タイマーを停止し、ウィンドウを破棄します。
	 */
	public void disposeResource() {
		synchronized (this.lock) {
			// Once cancelled, Timer.schedule throws IllegalStateException, so no task can be
			// scheduled again.
			this.timer.cancel();
			this.interruption = null;
			// Any thread blocked in waitForInterruptable wakes and sees no pending task.
			this.lock.notifyAll();
		}
		dispose();
	}

} // class ProcessDrivenGraph2DWindow
