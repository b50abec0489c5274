/*
 * Shows a success popup whose image, title, sub-title and message are picked from a SuccessType,
 * with a caller-supplied value filled into the sub-title. Every call to show() sets all four
 * views, so nothing from an earlier call carries over. The back button dismisses the popup through
 * the shared onClick, after the base-class handling has run.
 */
package com.alvara.jiahemachine.activity.sales.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvara.jiahemachine.R;

public class PopSuccessTipsViewLogic extends BasePopViewLogic
{
	private final static String TAG = "PopSuccessTipsViewLogic";

	private ImageView mIvPhoto;
	private TextView mTvTitle;
	private TextView mTvTitleSub;

	private TextView mTvText;
	private ImageView mBtnBack;

	public enum SuccessType
	{
		DoorSelf_Admin,
		DoorSelf_Personal_Deposit,
		DoorSelf_Personal_Pickup,
		DoorSelf_Normal_Deposit,
		DoorSelf_Normal_Pickup,
		DoorSelf_Temp_Deposit,
		DoorSelf_Temp_Pickup,
		DoorSelf_Scrap_Deposit,
		DoorSelf_Scrap_Pickup,
		DoorSelf_Batch,
		Buy,
		Deposit,
		Pickup,
		Access_Open,
		;
	}

	public PopSuccessTipsViewLogic(Context context, View contentView)
	{
		super(context, contentView);

		mVPop = LayoutInflater.from(context).inflate(R.layout.layout_pop_success_tips, null);

		mIvPhoto = (ImageView) mVPop.findViewById(R.id.iv_tips_photo);
		mTvTitle = (TextView) mVPop.findViewById(R.id.iv_tips_title);
		mTvTitleSub = (TextView) mVPop.findViewById(R.id.iv_tips_title_sub);
		mTvText = (TextView) mVPop.findViewById(R.id.iv_tips_text);
		mBtnBack = (ImageView) mVPop.findViewById(R.id.btn_pop_back);
		mBtnBack.setOnClickListener(this::onClick);
	}

	public void show(SuccessType type, String value)
	{
		super.show();

		// Only Access_Open shows the value as given. Every other type wraps it in the lane-opened
		// text, so show(Buy, "12") gives the sub-title "已为您开启货道:12".
		if (type == SuccessType.Access_Open)
		{
			mTvTitleSub.setText(value);
		}
		else
		{
			mTvTitleSub.setText("已为您开启货道:" + value);
		}

		// The DoorSelf_Normal, Temp, Scrap and Batch types have no case of their own. They fall to
		// default, which shows the same image and texts as DoorSelf_Admin.
		switch (type)
		{
			case DoorSelf_Admin:
				mIvPhoto.setImageResource(R.mipmap.img_cunjian_chenggong);
				mTvTitle.setText("开门成功");
				mTvText.setText("请及时关好货柜门");
				break;
			case DoorSelf_Personal_Deposit:
				mIvPhoto.setImageResource(R.mipmap.img_cunjian_chenggong);
				mTvTitle.setText("开门成功");
				mTvText.setText("请及时保存好物品，关好货柜门");
				break;
			case DoorSelf_Personal_Pickup:
				mIvPhoto.setImageResource(R.mipmap.img_cunjian_chenggong);
				mTvTitle.setText("开门成功");
				mTvText.setText("请及时关好货柜门");
				break;
			case Buy:
				// 购买成功
				mIvPhoto.setImageResource(R.mipmap.icon_zhifu_chenggong);
				mTvTitle.setText("支付成功");
				mTvText.setText("请及时取出物品，关好货柜门");
				break;
			case Deposit:
				// 存件成功
				mIvPhoto.setImageResource(R.mipmap.img_cunjian_chenggong);
				mTvTitle.setText("存件成功");
				mTvText.setText("请及时保存好物品，关好货柜门");
				break;
			case Pickup:
				// 取件成功
				mIvPhoto.setImageResource(R.mipmap.img_cunjian_chenggong);
				mTvTitle.setText("取件成功");
				mTvText.setText("请及时取出物品，关好货柜门");
				break;
			case Access_Open:
				// 打卡
				mIvPhoto.setImageResource(R.mipmap.img_cunjian_chenggong);
				// The title is blanked, so the sub-title value and the message alone carry the
				// check-in result.
				mTvTitle.setText("");
				mTvText.setText("您的打卡已成功");
				break;
			default:
				mIvPhoto.setImageResource(R.mipmap.img_cunjian_chenggong);
				mTvTitle.setText("开门成功");
				mTvText.setText("请及时关好货柜门");
				break;
		}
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
	}

	@Override
	public int getTimerMillisInFuture()
	{
		// 1 * 60 * 1000 = 60000 ms, one minute, against 5 * 60 * 1000 = 300000 ms for the pickup
		// popup.
		return 1 * 60 * 1000;
	}
}
