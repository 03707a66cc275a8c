/*
 * Wraps a ProcessDrivenGraph2DWindow core as an interactive plotting API. Almost every public
 * method forwards to the core, and many bracket the call with waitForInterruptable so earlier core
 * work finishes before the next step or before a result is read. Plot data, titles and legends
 * either go straight into the core followed by a repaint, or, with asynchronous plotting enabled,
 * are left to a core timer that this class schedules. An inner WindowListener registered at
 * construction decides whether closing the window disposes the core and exits the JVM. Export
 * writes the current graph as JPEG, PNG or BMP, chosen from the file extension.
 */
package com.beldavo.graph2d;

import com.beldavo.rxg2dlegacyimpl.ProcessDrivenGraph2DWindow;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.WindowConstants;

/**
 * <p>
 * 対話的なインターフェースで使用するためのメソッドとオプションアイテムのみを提供する、
 * BELDAVO Graph 2D のAPIクラスです。
 * </p>
 */
public class BeldavoGraph2D {

	// === メイン処理コア参照 ===

	/**
	 * グラフ処理のメイン処理コア
	 */
	private ProcessDrivenGraph2DWindow core;

	// === フラグ ===

	/**
	 * 非同期のデータ描画を許可するかどうかのフラグです。
	 */
	private boolean asynchronousPlottingEnabled = false;

	/**
	 * 非同期描画で使用するために、実データ等をバッファリングするかどうかのフラグです。
	 */
	private boolean dataBuffered = false;

	// === データ等一時保管 ===

	/**
	 * 非同期描画のためにバッファリングされるx座標データ
	 */
	private double[][] xDataBuffer = null;

	/**
	 * 非同期描画のためにバッファリングされるy座標データ
	 */
	private double[][] yDataBuffer = null;

	// === リスナー等スレッド管理用 ===

	/**
	 * このクラスのウィンドウで起きるウィンドウイベントを管理するリスナーです。
	 */
	private BeldavoGraph2DWindowListener windowListener = null;

	/**
	 * 対話的にグラフ描画を行うために特化したリスナーです。
	 */
	private class BeldavoGraph2DWindowListener implements WindowListener {

		/**
		 * ウィンドウが閉じられた時に自動的に終了 (<samp>exit</samp>) を行うかどうか
		 */
		private boolean autoExittingEnabled = false;

		/**
		 * ウィンドウが閉じられた時に自動的に廃棄 (<samp>dispose</samp>) を行うかどうか
		 */
		private boolean autoDisposingEnabled = true;

		/**
		 * 関連付けられているメイン処理コアです。
		 */
		private ProcessDrivenGraph2DWindow core;

		/**
		 * 関連付けられているグラフです。
		 */
		private BeldavoGraph2D graph;

		/**
		 * コンストラクタです。
		 */
		private BeldavoGraph2DWindowListener(BeldavoGraph2D graph,
	                                            ProcessDrivenGraph2DWindow core) {
		    // Both references are kept so that windowClosing can call dispose on the owning graph.
		    this.graph = graph;
			this.core = core;
		}

		/**
		 * <p>
		 * ウィンドウが閉じられた際にグラフを自動的に廃棄するかどうかを設定します。
		 * </p>
		 */
		public void setAutoDisposingEnabled(boolean autoDisposingEnabled) {
			// Defaults to true, so closing the window disposes the graph unless this is turned
			// off.
			this.autoDisposingEnabled = autoDisposingEnabled;
		}

		/**
		 * <p>
		 * ウィンドウが閉じられた際に <samp>exit</samp> を行うかどうかを設定します。
		 * </p>
		 */
		public void setAutoExittingEnabled(boolean autoExittingEnabled) {
			// Defaults to false; when true, windowClosing disposes the graph and then terminates
			// the JVM with status 0.
			this.autoExittingEnabled = autoExittingEnabled;
		}

		/**
		 * ウィンドウがアクティブ解除された時に呼び出されます。
		 */
		public void windowDeactivated(WindowEvent e) {}

		/**
		 * ウィンドウがアクティブ選択された時に呼び出されます。
		 */
		public void windowActivated(WindowEvent e) {}

		/**
		 * ウィンドウがアイコンから復帰した時に呼び出されます。
		 */
		public void windowDeiconified(WindowEvent e) {}

		/**
		 * ウィンドウがアイコン化された時に呼び出されます。
		 */
		public void windowIconified(WindowEvent e) {}

		/**
		 * ウィンドウが開いた時に呼び出されます。
		 */
		public void windowOpened(WindowEvent e) {}

		/**
		 * ウィンドウが閉じた時に呼び出されます。
		 */
		public void windowClosed(WindowEvent e) {}

		/**
		 * ウィンドウが閉じられる時に呼び出されます。
		 */
		public void windowClosing(WindowEvent e) {

			// With both flags on, dispose runs twice; the second call does nothing because the
			// first one set core to null and dispose checks for null.
			if (autoDisposingEnabled == true) {
				graph.dispose();
			}

			// 自動終了設定が ON ならexit
			if (autoExittingEnabled == true) {
				graph.dispose();
				// dispose runs first even when auto-disposing is off, so core resources are
				// released before the JVM exits.
				System.exit(0);
			}

		}
	}

	// === コンストラクタ ===

	/**
	 * インスタンスを生成します。
	 */
	public BeldavoGraph2D() {

		// メイン処理コアを生成
		this.core = new ProcessDrivenGraph2DWindow();

		// 閉じる操作でウィンドウを隠すように設定
		try {
			// Any exception from setting the close operation is swallowed and construction
			// continues; with HIDE_ON_CLOSE the window is only hidden, and releasing core
			// resources is left to the listener registered below.
			core.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		} catch (Exception ex) {
		}

		// 対話処理用リスナーを生成し、登録
		this.windowListener = new BeldavoGraph2DWindowListener(this, this.core);
		// Listeners that callers add later through addWindowListener are added next to this one,
		// not in place of it.
		this.core.addWindowListener(this.windowListener);

	}

	/**
	 * メイン処理コアのリソースを解放します。
	 */
	public void dispose() {
		// The guard makes repeated dispose calls harmless. Other methods use core without a null
		// check, so they must not be called after dispose.
		if (this.core != null) {
			this.core.disposeResource();
			this.core = null;
		}
	}

	// === ファイル操作系 ===

	/**
	 * 引数として指定された{@code File}オブジェクトで表されるファイルを開きます。
	 * データファイルと判別された場合は、直ちにグラフとして描画されます。
	 */
	public void openDataFile(File file) throws FileNotFoundException, IOException {

		// Waiting first lets pending core work finish; a missing file then throws
		// FileNotFoundException before plotFile is reached.
		this.core.waitForInterruptable();
		if (file.exists() == false) throw new FileNotFoundException();
		this.core.plotFile(file.getPath());
		// The second wait makes the method return only after the core has finished processing the
		// plot.
		this.core.waitForInterruptable();
	}

	/**
	 * 引数として指定された{@code File}オブジェクトとして指定された複数のファイルから直ちにグラフ描画します。
	 */
	public void openDataFiles(File[] files) throws FileNotFoundException, IOException {

		this.core.waitForInterruptable();

		// Every file is checked before plotFile is called, so one missing file aborts the whole
		// batch with nothing plotted; an empty array passes an empty path array to the core.
		int length = files.length;

		String[] filePaths = new String[length];
		for(int i=0; i<length; i++) {

			// ファイルの存在確認
			if (files[i].exists() == false) throw new FileNotFoundException();

			// ファイル名を文字列の配列に格納しておく
			filePaths[i] = files[i].getPath();
		}

		// ファイル達から描画を行う
		this.core.plotFile(filePaths);

		this.core.waitForInterruptable();

	}

	// === 描画操作系 ===

	/**
	 * グラフの表示をクリアします。
	 */
	public void clear() {
		// format clears the core's plotted data; the wait then returns only once that processing
		// is done.
		this.core.format();
		this.core.waitForInterruptable();
	}

	/**
	 * 現在のグラフ表示をイメージとして取得します。
	 */
	public Image getImage() {
		// Waiting first makes the returned image reflect work queued before this call.
		this.core.waitForInterruptable();
		return this.core.getImage();
	}

	/**
	 * グラフ描画ウィンドウのサイズと位置を変更します。
	 */
	public void setWindowBounds(int x, int y, int width, int height) {
		// Waits on both sides so the resize neither overlaps pending core work nor is still
		// running when this returns.
		this.core.waitForInterruptable();
		this.core.setBounds(x,y,width,height);
		this.core.waitForInterruptable();
	}

	/**
	 * グラフウィンドウのタイトルを設定します。
	 */
	public void setWindowTitle(String title) {
		this.core.setTitle(title);
	}

	/**
	 * グラフウィンドウの表示/非表示を設定します。
	 */
	public void setWindowVisible(boolean visible) {
		this.core.setVisible(visible);
	}

	/**
	 * グラフ表示領域のサイズ（つまりウィンドウの装飾部分を除いたイメージが読み込まれる領域のサイズ）
	 * を設定します。
	 */
	public void setScreenSize(int width, int height){

		// サイズを設定
		this.core.setWindowSizeByScreenSize(width, height);

		// サイズ設定の処理が終わるまで待ちます。
		this.core.waitForInterruptable();

		// 再描画を行う
		this.core.repaintGraph();
	}

	// === イベント処理・自動廃棄設定系 ===

	/**
	 * ウィンドウが閉じられた時に自動的に <samp>dispose</samp> が実行される
	 * 設定を行います。
	 */
	public void setAutoDisposingEnabled(boolean enabled) {
		// Delegates to the listener created in the constructor; the flag is read only when the
		// window is closing.
		this.windowListener.setAutoDisposingEnabled(enabled);
	}

	/**
	 * ウィンドウが閉じられた時に自動的に {@code System.exit()} が実行される
	 * 設定を行います。
	 */
	public void setAutoExittingEnabled(boolean enabled) {
		this.windowListener.setAutoExittingEnabled(enabled);
	}

	// === 描画範囲設定系 ===

	/**
	 * x軸の表示範囲を設定します。
	 */
	public void setXRange(double min, double max) {
		this.core.setXRange(min, max);
	}

	/**
	 * y軸の表示範囲を設定します。
	 */
	public void setYRange(double min, double max) {
		this.core.setYRange(min, max);
	}

	/**
	 * x軸の自動スケーリング機能を有効化するかどうかを設定します。
	 */
	public void setXAutoRangingEnabled(boolean enabled) {
		// Passed straight to the core without a wait or repaint, as are setXRange and setYRange.
		this.core.setAutomaticSetRangeX(enabled);
	}

	/**
	 * y軸の自動スケーリング機能を有効化するかどうかを設定します。
	 */
	public void setYAutoRangingEnabled(boolean enabled) {
		this.core.setAutomaticSetRangeY(enabled);
	}

	/**
	 * x軸の自動スケーリング機能が有効化されているかどうかを取得します。
	 */
	public boolean isXAutoRangingEnabled() {
		return this.core.isAutomaticSetRangeX();
	}

	/**
	 * y軸の自動スケーリング機能が有効化されているかどうかを取得します。
	 */
	public boolean isYAutoRangingEnabled() {
		return this.core.isAutomaticSetRangeY();
	}

	// === メタ情報系 ===

	/**
	 * x軸のラベルを設定します。
	 */
	public void setXLabel(String xLabel) {
		this.core.setXName(xLabel);
	}

	/**
	 * y軸のラベルを設定します。
	 */
	public void setYLabel(String yLabel) {
		this.core.setYName(yLabel);
	}

	/**
	 * グラフのタイトルを設定します。
	 */
	public void setTitle(String title) {
		this.core.setGraphTitle(title, false, false);

		// In asynchronous mode the repaint is left to the core's scheduled timer; otherwise
		// pending work is awaited and the graph is repainted before returning.
		if (this.asynchronousPlottingEnabled == true) {
			// Graph 2D 内部スレッド操作
			this.core.scheduleInterruptionTimer();
		} else {
			this.core.waitForInterruptable();
			this.core.repaintGraph();
		}

	}

	/**
	 * グラフの凡例を設定します。
	 */
	public void setLegends(String[] legends) {
		this.core.setGraphLegend(legends);
		// Same asynchronous or synchronous split as in setTitle.
		if (this.asynchronousPlottingEnabled == true) {
			// Graph 2D 内部スレッド操作
			this.core.scheduleInterruptionTimer();
		} else {
			this.core.waitForInterruptable();
			this.core.repaintGraph();
		}
	}

	// === 各種オプション系 ===

	/**
	 * オプションアイテムの選択状況を設定します。
	 */
	public void setOptionSelected(BeldavoGraph2DOptionItem item, boolean selected) {

		/* 状態保存 */

		switch (item) {
			// POINT and LINE are first stored in the core's stock fields and then applied; other
			// items are only applied in the second switch.
			case POINT:
				core.withPointsStatusStock = selected;
				break;
			case LINE:
				core.withLinesStatusStock = selected;
				break;
			default:
				break;
		}

		/* オプション項目を選択/選択解除 */

		switch (item) {
			case POINT:
				// Only POINT and LINE go through core setter methods; the other items set their
				// check box state directly. No wait or repaint happens here.
				core.setWithPointsState( selected );
				break;
			case LINE:
				core.setWithLinesState( selected );
				break;
			case DOT:
				core.withDotsBox.setState(selected);
				break;
			case LOG_X:
				core.lnXBox.setState(selected);
				break;
			case LOG_Y:
				core.lnYBox.setState(selected);
				break;
			case GRAY_SCREEN:
				core.withGrayScreenBox.setState(selected);
				break;
			case GRID:
				core.withGridLineBox.setState(selected);
				break;
			case FRAME:
				core.withFrameBox.setState(selected);
				break;
			case SCALE:
				core.withScaleBox.setState(selected);
				break;
			default:
				break;
		}

	}

	/**
	 * オプションアイテムの選択状況を取得します。
	 */
	public boolean isOptionSelected(BeldavoGraph2DOptionItem item) {
		switch (item) {
			case POINT:
				// POINT and LINE are read from their check boxes, not from the stock fields
				// written by setOptionSelected.
				return core.withPointsBox.getState();
			case LINE:
				return core.withLinesBox.getState();
			case LOG_X:
				return core.lnXBox.getState();
			case LOG_Y:
				return core.lnYBox.getState();
			case GRAY_SCREEN:
				return core.withGrayScreenBox.getState();
			case GRID:
				return core.withGridLineBox.getState();
			case FRAME:
				return core.withFrameBox.getState();
			case SCALE:
				return core.withScaleBox.getState();
			case DOT:
				return core.withDotsBox.getState();
			default:
				break;
		}
		// Reached for any item without a case above, which is reported as not selected.
		return false;
	}

	/**
	 * オプションパラメータを設定します。
	 */
	public void setOptionParameter(BeldavoGraph2DOptionParameter parameter) {

		// A null parameter throws NullPointerException here, before anything in the core has
		// changed.
		this.core.setLineWidth(parameter.getLineWidth());
		this.core.setPointRadius(parameter.getPointRadius());

		// 再描画を行います。
		this.core.waitForInterruptable();
		// Pending core work is awaited before the repaint is requested.
		this.core.repaintGraph();
	}

	// === プロットデータ操作系 ===

	/**
	 * ノンブロッキング非同期でのデータ描画を有効化するかどうかを設定します。
	 * なお、{@code asynchronousPlottingEnabled} は、デフォルトでは {@code false} となっています。
	 */
	public void setAsynchronousPlottingEnabled(boolean enabled) {
		// Read by setTitle, setLegends and both setData overloads; appendData ignores it and
		// always draws synchronously.
		this.asynchronousPlottingEnabled = enabled;
	}

	/**
	 * ノンブロッキング非同期でのデータ描画が有効化されているかどうかを取得します。
	 * なお、{@code asynchronousPlottingEnabled} は、デフォルトでは {@code false} となっています。
	 */
	public boolean isAsynchronousPlottingEnabled() {
		return this.asynchronousPlottingEnabled;
	}

	/**
	 * x座標とy座標の値を表す2つの {@code double[]} を引数とさせることで、
	 * 新しいプロットデータとして設定します。
	 */
	public void setData(double[] xData, double[] yData) {

		// Asynchronous path: each array is wrapped as a single-row 2D array in the core's buffers
		// and flagged as buffered, and the core's timer applies it later; this method returns
		// without waiting or repainting.
		if (this.asynchronousPlottingEnabled == true) {

			// 非同期描画の場合
			// コア側のバッファを更新します。

			this.core.xDataBuffer = new double[][]{xData};
			this.core.yDataBuffer = new double[][]{yData};
			this.core.dataBuffered = true;

			// バッファ適用後処理のタイマーを起動
			this.core.scheduleInterruptionTimer();

		} else {

			// 非同期描画を行わない場合
			// パラメータに受け取ったデータを直接描画します。

			// 新プロットペアのデータ反映
			this.core.format();
			// Synchronous path: format clears the existing series so the new pair replaces them,
			// then the range is refitted to this data before the repaint.
			this.core.addSystem(xData, yData);

			// データから表示範囲を再計算
			this.core.fitRange(xData, yData, true, true);

			// 再描画
			this.core.waitForInterruptable();
			this.core.repaintGraph();

		}

	}

	/**
	 * 複数のプロットデータを一括で設定します。
	 */
	public void setData(double[][] xDataBuffer, double[][] yDataBuffer) {

		if (this.asynchronousPlottingEnabled == true) {

			// 非同期描画の場合
			// コア側のバッファを更新します。

			this.core.xDataBuffer = xDataBuffer;
			// The arrays are stored as given, without copying, so they stay shared with the caller
			// until the core applies them.
			this.core.yDataBuffer = yDataBuffer;
			this.core.dataBuffered = true;

			// バッファ適用後処理のタイマーを起動
			this.core.scheduleInterruptionTimer();

		} else {

			// 非同期描画を行わない場合
			// パラメータに受け取ったデータを直接描画します。

			// 新プロットペアのデータ反映
			this.core.format();
			// Rows are paired by index up to xDataBuffer.length, so yDataBuffer needs at least as
			// many rows. Example: 3 x rows and 2 y rows add two series, then throw
			// ArrayIndexOutOfBoundsException at i = 2.
			for (int i = 0; i < xDataBuffer.length; i++) {
				this.core.addSystem(xDataBuffer[i], yDataBuffer[i]);
			}

			// データから表示範囲を再計算
			this.core.fitRange(xDataBuffer, yDataBuffer, true, true);

			// 再描画
			this.core.waitForInterruptable();
			this.core.repaintGraph();

		}

	}

	/**
	 * プロットデータの適用後処理を行います。
	 */
	private void setBufferedData() {

		// 格納済みのプロットデータをグラフにセット
		this.core.format();
		for (int i = 0; i < this.xDataBuffer.length; i++) {
			this.core.addSystem(xDataBuffer[i], yDataBuffer[i]);
		}

		// データから表示範囲を再計算
		this.core.fitRange(xDataBuffer, yDataBuffer, true, false);

		// 再描画
		this.core.repaintGraph();

	}

	/**
	 * x座標とy座標の値を表す2つの {@code double[]} を引数とさせることで、
	 * プロットデータを追加します。
	 */
	public void appendData(double[] xData, double[] yData) {

		// 新プロットペアのデータ反映
		this.core.addSystem(xData, yData);

		// データから表示範囲を再計算
		this.core.fitRange(xData, yData, false, true);

		// 再描画
		this.core.waitForInterruptable();
		// No format call precedes addSystem, so the new pair is added next to the existing series;
		// fitRange gets false as its third argument, where setData passes true.
		this.core.repaintGraph();

	}

	/**
	 * 複数のプロットデータを一括で追加します。
	 */
	public void appendData(double[][] xData, double[][] yData) {

		// 新プロットペアのデータ反映
		for (int i = 0; i < xData.length; i++) {
			// Same index pairing as setData: yData must have at least xData.length rows.
			this.core.addSystem(xData[i], yData[i]);
		}

		// データから表示範囲を再計算
		this.core.fitRange(xData, yData, false, true);

		// 再描画
		this.core.waitForInterruptable();
		this.core.repaintGraph();

	}

	// === グラフ設定ファイル読み込み ===

	/**
	 * 指定されたグラフ設定ファイルを読み込み、設定情報に従ったグラフを描画します。
	 */
	public void loadConfigurationFile(File configurationFile) throws FileNotFoundException, IOException {

		// ファイルの存在確認
		if (configurationFile.exists() == false) throw new FileNotFoundException();

		// 設定ファイルを読み込んで描画
		this.core.waitForInterruptable();
		// Existence is checked before the first wait, so a missing file fails at once without
		// waiting on the core.
		this.core.loadConfigurationFile( configurationFile.getPath() );
		this.core.waitForInterruptable();

	}

	// === 画像エクスポート ===

	/**
	 * 現在描画されているグラフを、指定された形式・品質でエクスポートします。
	 */
	public void exportImageFile(File file, double quality) throws IOException {


		// 出力先としてファイルが指定されているかどうかのチェックから開始

		if (file == null) throw new IOException();


		// 保存先ファイルの拡張子から出力形式を判別

		String imageFormat = null;

		String filePath = file.getPath();

		// The format is the text after the last dot, e.g. "plot.jpg" gives "jpg", which maps to
		// "JPEG". A name with no dot or ending in a dot leaves imageFormat null and throws below.
		// A dot in a directory name, as in "out.d/plot", yields "d/plot", which no branch accepts,
		// so it ends in an IOException.
		int pointLoc = filePath.lastIndexOf(".");
		if (0 <= pointLoc && pointLoc +1 < filePath.length()) {

			imageFormat = filePath.substring(pointLoc +1, filePath.length());

			// jpeg
			if (imageFormat.equals("jpg"))  imageFormat = "JPEG";
			// Matching is case-sensitive: "jpg", "jpeg" and "JPG" become "JPEG", "png" becomes
			// "PNG" and "bmp" becomes "BMP". "PNG", "BMP" and "JPEG" already match, while mixed
			// case such as "Png" reaches the unsupported branch.
			if (imageFormat.equals("jpeg")) imageFormat = "JPEG";
			if (imageFormat.equals("JPG"))  imageFormat = "JPEG";

			// png
			if (imageFormat.equals("png"))  imageFormat = "PNG";

			// bmp
			if (imageFormat.equals("bmp"))  imageFormat = "BMP";

		}

		// 拡張子が無い場合は出力形式を判別できない
		if (imageFormat == null) throw new IOException();


		// ファイル保存品質の決定

		double saveQuality = quality;

		// 0.0〜1.0での品質値を0〜100になおす
		if (saveQuality <= 1.0) saveQuality *= 100.0;


		// 非同期描画完了待ち
		this.core.waitForInterruptable();


		// 現在のグラフ画像を取得

		Image graphImage = this.core.getImage();
		// The quality was normalised above: values up to 1.0 are scaled by 100 (0.85 becomes 85),
		// and larger values such as 90 are kept. Only the JPEG branch uses it, dividing back to
		// 0.85 or 0.9. The size is read after the wait, so the copy matches the current graph.
		int width  = graphImage.getWidth(null);
		int height = graphImage.getHeight(null);

		BufferedImage outputImage; // 保存するBufferedImage

		// PNGのみアルファチャンネル付きのイメージバッファを使う
		if (imageFormat.equals("PNG")) {
			// Only PNG keeps an alpha channel; JPEG and BMP are copied into an opaque RGB buffer.
			outputImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		} else {
			outputImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}

		// 保存の為に、 image イメージをイメージバッファにコピー
		Graphics g = outputImage.getGraphics();
		// Drawing into the new buffer gives ImageIO a BufferedImage of the chosen type, whatever
		// kind of Image the core returned.
		g.drawImage(graphImage, 0, 0, null);
		g.dispose(); graphImage=null;


		// JPEGの場合は、可能であれば品質を指定して書き出す
		if (imageFormat.equals("JPEG")) {

			// 保存品質を0.0〜1.0に戻す
			float realSaveQuality = (float)(saveQuality / 100.0);

			// ストリームは既存ファイルを切り詰めないので、先に空にする（開けなければ IOException）
			new FileOutputStream(file).close();

			// Takes the first registered JPEG writer. The try block closes the stream and the
			// finally block disposes the writer on every exit, including the early return.
			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
			// 書き出しに失敗しても、ストリームを閉じ、ライタを破棄する
			try (ImageOutputStream ioStream = ImageIO.createImageOutputStream(file)) {
				writer.setOutput(ioStream);

				ImageWriteParam writeParam = writer.getDefaultWriteParam();
				// If the writer supports explicit compression, the image is written with the
				// requested quality and the method returns here, skipping the closing wait.
				// Otherwise the stream is closed and control falls through to a plain
				// ImageIO.write with default quality.
				if (writeParam.canWriteCompressed()) {
					writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					writeParam.setCompressionQuality(realSaveQuality);
					writer.write(null, new IIOImage(outputImage, null, null), writeParam);
					return;
				}
			} finally {
				writer.dispose();
			}
		}

		// 品質指定ができない場合や、JPEG以外の形式の場合
		if (imageFormat.equals("JPEG")) {
			// Reached for JPEG only when explicit compression was unavailable.
			ImageIO.write(outputImage, "jpeg", file);

		// BMP
		} else if (imageFormat.equals("BMP")) {
			ImageIO.write(outputImage, "bmp", file);

		// PNG
		} else if (imageFormat.equals("PNG")) {
			ImageIO.write(outputImage, "png", file);

		// 対応外形式
		} else {
			// Any other extension, such as "gif" or "Png", is rejected here, after the image has
			// already been copied.
			throw new IOException();
		}

		// The closing wait runs only on these fall-through paths.
		outputImage=null;

		// 出力処理完了待ち
		this.core.waitForInterruptable();

	}

	// === リスナー管理系 ===

	/**
	 * 指定されたリスナーを追加します。
	 * リスナーはグラフウィンドウのウィンドウイベントに反応することが出来ます。
	 */
	public void addWindowListener(WindowListener listener) {
		// The listener is added next to the internal one; the auto-dispose and auto-exit handling
		// stays in effect.
		this.core.addWindowListener(listener);
	}

} // class BeldavoGraph2D
