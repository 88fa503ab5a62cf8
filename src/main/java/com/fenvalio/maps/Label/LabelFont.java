/*
 * Holds a label's text and outline style plus alignment bit flags. TOP and LEFT are zero, so they
 * apply whenever no other bit is set for that axis.
 */
package com.fenvalio.maps.Label;

class LabelFont {
	static int TOP = 0;
	static int LEFT = 0;
	static int HCENTER = 1;
	static int RIGHT = 2;
	static int VCENTER = 4;
	static int BOTTOM = 8;

	int mFontSize; // 文字字体大小
	int mFontColor; // 文字的颜色
	int mFrameSize; // 边框宽度
	int mFrameColor; // 边框的颜色

	boolean equals(LabelFont obj) {
		if (obj == null)
			return false;
		if (mFontSize == obj.mFontSize && mFontColor == obj.mFontColor
				&& mFrameSize == obj.mFrameSize && mFrameColor == obj.mFrameColor)
			return true;
		else
			return false;
	}
}
