/*
 * Drives the pickup popup. It inflates its own layout, loads a QR code image from a URL with
 * Glide, and reports taps on a mask area through a callback; the back button dismisses it. show()
 * starts a fresh display by clearing the old image and hiding the mask before loading. refresh()
 * reloads the code over the current image and then hides the mask. The mask stays invisible until
 * a caller turns it on with showMaskView(true).
 */
package com.alvara.jiahemachine.activity.sales.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.alvara.jiahemachine.R;

public class PopPickupViewLogic extends BasePopViewLogic
{
	private final static String TAG = "PopPickupViewLogic";

	private LinearLayout mLayoutMask;
	private ImageView mIvQrCode;
	private ImageView mBtnBack;
	private Bitmap mBitmapQrCode; // 用于管理二维码位图的清空

	public interface OnPopPickupViewCallBackListener
	{
		void onMaskClick();
	}

	private OnPopPickupViewCallBackListener mOnPopPickupViewCallBackListener;

	public PopPickupViewLogic(Context context, View contentView)
	{
		super(context, contentView);

		mVPop = LayoutInflater.from(context).inflate(R.layout.layout_pop_pickup, null);

		mLayoutMask = (LinearLayout) mVPop.findViewById(R.id.layout_pop_mask);
		// Both click targets go to the single onClick override below, which tells them apart by
		// view id.
		mLayoutMask.setOnClickListener(this::onClick);

		mIvQrCode = (ImageView) mVPop.findViewById(R.id.iv_pop_pickup_qrcode);
		mBtnBack = (ImageView) mVPop.findViewById(R.id.btn_pop_back);
		mBtnBack.setOnClickListener(this::onClick);
	}

	public void show(String qrcodeUrl)
	{
		super.show();
		// Clearing first keeps a previous QR code from showing while Glide loads the new URL
		// asynchronously, and it also resets the mask to invisible.
		clearViewData();
		Glide.with(mContext).load(qrcodeUrl).into(mIvQrCode);
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		// 返回
		if (v.getId() == R.id.btn_pop_back)
		{
			dismiss(true);
		}

		// 遮罩区
		if (v.getId() == R.id.layout_pop_mask)
		{
			if (mOnPopPickupViewCallBackListener != null)
			{
				mOnPopPickupViewCallBackListener.onMaskClick();
			}
		}
	}

	private void clearViewData(){
		if(mBitmapQrCode != null){
			mBitmapQrCode.recycle();
			mBitmapQrCode = null;
		}
		mIvQrCode.setImageBitmap(null);
		mLayoutMask.setVisibility(View.INVISIBLE);
	}

	public void refresh(String qrcodeUrl)
	{
		super.refreshShow();
        Glide.with(mContext).load(qrcodeUrl).into(mIvQrCode);
        showMaskView(false);
	}

	public void showMaskView(boolean show)
	{
		// The mask is only ever set INVISIBLE, never GONE, so it keeps its space in the layout
		// while hidden.
		mLayoutMask.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public int getTimerMillisInFuture()
	{
		return 5 * 60 * 1000;
	}

	public void setOnPopPickupViewCallBackListener(OnPopPickupViewCallBackListener listener)
	{
		mOnPopPickupViewCallBackListener = listener;
	}
}
