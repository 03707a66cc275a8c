package com.beldavo.graph2d;

/**
 * <p>
 * {@link BeldavoGraph2D} で選択できるオプションアイテムです。
 * </p>
 */
public enum BeldavoGraph2DOptionItem {

	/**
	 * 点で描画
	 */
	POINT,

	/**
	 * 線で描画
	 */
	LINE,

	/**
	 * ドットで描画
	 */
	DOT,

	/**
	 * x軸を対数表示
	 */
	LOG_X,

	/**
	 * y軸を対数表示
	 */
	LOG_Y,

	/**
	 * 背景を灰色に
	 */
	GRAY_SCREEN,

	/**
	 * グリッド線を表示
	 */
	GRID,

	/**
	 * 枠を表示
	 */
	FRAME,

	/**
	 * 目盛を表示
	 */
	SCALE

} // enum BeldavoGraph2DOptionItem
