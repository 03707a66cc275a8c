/*
 * Builds two 100-point series, sin and cos over x from 0 to 9.9 in steps of 0.1. It hands titles,
 * labels, legends and the data to BeldavoGraph2D, then shows its window.
 */
import com.beldavo.graph2d.BeldavoGraph2D;

/**
 * BeldavoGraph2D を呼び出す側の例です。2系列のグラフを表示し、ウィンドウを閉じると終了します。
 */
public class Graph2DExample {

	/**
	 * 2系列を計算して表示します。
	 */
	public static void main(String[] args) {
		int n = 100;
		double[][] x = new double[2][n], y = new double[2][n];
		for (int i = 0; i < n; i++) {
			x[0][i] = x[1][i] = i * 0.1;
			y[0][i] = Math.sin(x[0][i]);
			y[1][i] = Math.cos(x[1][i]);
		}
		BeldavoGraph2D graph = new BeldavoGraph2D();
		graph.setWindowTitle("Graph2DExample");
		graph.setTitle("sin and cos");
		graph.setXLabel("x");
		graph.setYLabel("y");
		// Legend i names series i, so "sin(x)" pairs with row 0 of x and y.
		graph.setLegends(new String[] {"sin(x)", "cos(x)"});
		graph.setData(x, y);
		graph.setAutoExittingEnabled(true);
		graph.setWindowVisible(true);
	}
}
