package com.beldavo.graph2d;

/**
 * <p>
 * {@link BeldavoGraph2D} の描画に使うオプションパラメータです。
 * </p>
 */
public class BeldavoGraph2DOptionParameter {

	// === パラメータ ===

	/**
	 * 線の太さ
	 */
	private float lineWidth = 2.0f;

	/**
	 * 点の半径
	 */
	private int pointRadius = 3;

	// === 設定・取得 ===

	/**
	 * 線の太さを設定します。
	 */
	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	/**
	 * 線の太さを取得します。
	 */
	public float getLineWidth() {
		return this.lineWidth;
	}

	/**
	 * 点の半径を設定します。
	 */
	public void setPointRadius(int pointRadius) {
		this.pointRadius = pointRadius;
	}

	/**
	 * 点の半径を取得します。
	 */
	public int getPointRadius() {
		return this.pointRadius;
	}

} // class BeldavoGraph2DOptionParameter
