/*
 * Exercises BeldavoGraph2D through its public calls and checks the results in images from
 * getImage. Most checks count pixels of a given colour, chiefly pure blue for the first series,
 * and note the leftmost and rightmost columns where it appears. Each test gets a fresh graph,
 * disposed afterwards, and writes its files into a temporary folder.
 */
package com.beldavo.graph2d;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BeldavoGraph2D を呼び出し側と同じように使うテストです（Xvfb 上で実行）。
 */
public class BeldavoGraph2DTest {

	/** 出力先の一時フォルダ */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** テスト対象のグラフ */
	private final BeldavoGraph2D graph = new BeldavoGraph2D();

	/** 第1系列のデータ */
	private static final double[] X = {0, 1}, Y = {0, 1};

	/** グラフを廃棄します。 */
	@After
	public void dispose() {
		this.graph.dispose();
	}

	/**
	 * 第1系列の色（青）の画素の {個数, 最小x, 最大x} を返します。
	 */
	static int[] bluePixels(Image image) {
		// 0x0000FF is pure blue, the first series' colour.
		return pixels(image, 0x0000FF, 0);
	}

	/**
	 * 上端 top 行より下で色 rgb の画素の {個数, 最小x, 最大x} を返します。
	 */
	static int[] pixels(Image image, int rgb, int top) {
		BufferedImage b = (BufferedImage) image;
		// The minimum x starts at MAX_VALUE and the maximum at -1, so with no match their
		// difference is negative.
		int[] found = {0, Integer.MAX_VALUE, -1};
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = top; y < b.getHeight(); y++) {
				// getRGB returns ARGB, so the alpha byte is masked off before comparing.
				if ((b.getRGB(x, y) & 0xFFFFFF) == rgb) {
					found[0]++;
					found[1] = Math.min(found[1], x);
					found[2] = Math.max(found[2], x);
				}
			}
		}
		return found;
	}

	/** setData で描画され、clear で消えること */
	@Test
	public void setDataDrawsAndClearRemoves() {
		this.graph.setData(X, Y);
		assertTrue(bluePixels(this.graph.getImage())[0] > 100);
		this.graph.clear();
		assertEquals(0, bluePixels(this.graph.getImage())[0]);
	}

	/** appendData が既存系列を残し範囲を広げること */
	@Test
	public void appendDataKeepsSeriesAndWidensRange() {
		this.graph.setData(X, Y);
		int[] before = bluePixels(this.graph.getImage());
		this.graph.appendData(new double[] {0, 10}, new double[] {0.5, 0.5});
		int[] after = bluePixels(this.graph.getImage());
		assertTrue(after[0] > 0);
		// The first series spans x 0..1. Once the range grows to include 10, its width should
		// shrink to about a tenth, so the test requires under a fifth.
		assertTrue(after[2] - after[1] < (before[2] - before[1]) / 5);
	}

	/** 自動範囲設定を切った軸の範囲が setData 後も残ること */
	@Test
	public void fixedRangeSurvivesSetData() {
		this.graph.setXAutoRangingEnabled(false);
		this.graph.setXRange(0, 10);
		this.graph.setData(X, Y);
		int[] blue = bluePixels(this.graph.getImage());
		// With x fixed to 0..10, data over 0..1 covers about a tenth of the plot width, around 54
		// of 540 px at the default size.
		assertTrue(blue[2] - blue[1] < 100);
	}

	/** setScreenSize の大きさのイメージになること */
	@Test
	public void setScreenSizeSizesImage() {
		this.graph.setScreenSize(300, 200);
		Image image = this.graph.getImage();
		assertEquals(300, image.getWidth(null));
		assertEquals(200, image.getHeight(null));
	}

	/** 全オプションの設定・取得と、非正値を含む対数軸の描画 */
	@Test
	public void optionsRoundTripAndLogSkipsNonPositive() {
		for (BeldavoGraph2DOptionItem item : BeldavoGraph2DOptionItem.values()) {
			boolean state = this.graph.isOptionSelected(item);
			// Each option is flipped, checked, then restored, so later steps start from the
			// defaults.
			this.graph.setOptionSelected(item, state == false);
			assertEquals(item.name(), state == false, this.graph.isOptionSelected(item));
			this.graph.setOptionSelected(item, state);
		}
		this.graph.setOptionSelected(BeldavoGraph2DOptionItem.LOG_X, true);
		// -1 and 0 cannot be placed on a log x axis. The points at 1, 10 and 100 must still draw
		// enough blue.
		this.graph.setData(new double[] {-1, 0, 1, 10, 100}, new double[] {1, 2, 3, 4, 5});
		assertTrue(bluePixels(this.graph.getImage())[0] > 100);
	}

	/** PNG・JPEG・BMP の出力と、書き出せない名前での例外 */
	@Test
	public void exportImageFileWritesEachFormat() throws IOException {
		this.graph.setData(X, Y);
		for (String name : new String[] {"g.png", "g.jpg", "g.bmp"}) {
			File file = new File(this.folder.getRoot(), name);
			this.graph.exportImageFile(file, 0.9);
			BufferedImage image = ImageIO.read(file);
			// Each format must come back at the default 640x480 size.
			assertEquals(640, image.getWidth());
			assertEquals(480, image.getHeight());
		}
		// 低い品質での上書きに、古いJPEGの末尾が残らないこと
		File jpg = new File(this.folder.getRoot(), "g.jpg"), fresh = new File(this.folder.getRoot(), "h.jpg");
		this.graph.exportImageFile(jpg, 0.1);
		this.graph.exportImageFile(fresh, 0.1);
		// Writing a new file and overwriting an older, higher-quality one at the same quality must
		// give the same length.
		assertEquals(fresh.length(), jpg.length());
		// "graph" has no extension, and "no/g.jpg" lies in a folder that does not exist; both must
		// raise IOException.
		for (String name : new String[] {"graph", "no/g.jpg"}) {
			try {
				this.graph.exportImageFile(new File(this.folder.getRoot(), name), 1.0);
				fail(name);
			} catch (IOException expected) {
			}
		}
	}

	/** 非同期の setData が getImage に反映されること */
	@Test
	public void asynchronousSetDataShowsInImage() {
		this.graph.setAsynchronousPlottingEnabled(true);
		this.graph.setData(X, Y);
		// Even with asynchronous plotting on, the data must show in an image taken right after
		// setData.
		assertTrue(bluePixels(this.graph.getImage())[0] > 100);
	}

	/** WINDOW_CLOSING でグラフが廃棄されること */
	@Test
	public void windowClosingDisposesGraph() {
		this.graph.setWindowTitle("closing");
		// The window is found by its title, and the closing event must leave it non-displayable.
		for (Frame frame : Frame.getFrames()) {
			if (frame.getTitle().equals("closing") && frame.isDisplayable() == true) {
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				assertFalse(frame.isDisplayable());
				return;
			}
		}
		fail();
	}

	/**
	 * 一時フォルダにファイルを書きます。
	 */
	private File write(String name, String text) throws IOException {
		File file = new File(this.folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/** 3列のデータファイルから2系列が描画されること */
	@Test
	public void openDataFilePlotsEachColumn() throws IOException {
		// A comment line, a non-numeric header, a blank line and mixed separators leave rows
		// {0,0,1} and {1,1,0}, giving a blue series and a red one.
		this.graph.openDataFile(write("d.csv", "# sample\nx,a,b\n\n0,0,1\n1\t1 0\n"));
		Image image = this.graph.getImage();
		assertTrue(bluePixels(image)[0] > 100);
		assertTrue(pixels(image, 0xFF0000, 0)[0] > 100);
	}

	/** 複数のデータファイルの系列がすべて描画されること */
	@Test
	public void openDataFilesPlotsEveryFile() throws IOException {
		// Each file adds one series, and red pixels show the second file's series was drawn.
		this.graph.openDataFiles(new File[] {write("a.txt", "0 0\n1 1\n"), write("b.txt", "0 1\n1 0\n")});
		assertTrue(pixels(this.graph.getImage(), 0xFF0000, 0)[0] > 100);
	}

	/** 存在しないファイルと数値の無いファイルが例外となり、描画を変えないこと */
	@Test
	public void badDataFilesThrow() throws IOException {
		this.graph.setData(X, Y);
		try {
			this.graph.openDataFile(new File(this.folder.getRoot(), "missing.csv"));
			fail();
		} catch (FileNotFoundException expected) {
		}
		try {
			this.graph.openDataFile(write("text.txt", "no numbers here\n"));
			fail();
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("text.txt"));
		}
		// Neither failed open may remove the series drawn before.
		assertTrue(bluePixels(this.graph.getImage())[0] > 100);
	}

	/** 設定ファイルのタイトル・固定範囲・オプション・データファイルが適用されること */
	@Test
	public void loadConfigurationFileAppliesSettings() throws IOException {
		write("d.txt", "0 0\n1 1\n");
		this.graph.loadConfigurationFile(write("g.properties", "title=T\nxRange=0,10\ngrid=true\ndataFiles=d.txt\n"));
		assertFalse(this.graph.isXAutoRangingEnabled());
		assertTrue(this.graph.isOptionSelected(BeldavoGraph2DOptionItem.GRID));
		Image image = this.graph.getImage();
		int[] blue = bluePixels(image);
		// The narrow blue width shows xRange 0,10 survived loading d.txt.
		assertTrue(blue[0] > 0 && blue[2] - blue[1] < 100);
		// Black pixels counted over the whole image must outnumber those below row 30, so
		// something black, such as the title, lies in the top 30 rows.
		assertTrue(pixels(image, 0, 0)[0] > pixels(image, 0, 30)[0]);
	}

}
