/*
 * Shows a full-screen popup that lays out door cells in a grid, then steps through them one by
 * one, highlighting each cell and passing it to a listener that opens that door. Each
 * cell-building show overload first calls the plain show() to build the window. It then clears the
 * previous cells, creates DoorViewHolder entries in display order and starts a daemon Timer. The
 * timer task runs off the main thread, so it only posts a message; the main-looper handler moves
 * the shared flagRun index through mDoorViewHolderList and stops the timer after the last cell.
 * Cells come either from stored door numbers in a range or from a full C by L matrix at one board
 * address.
 */
package com.alvara.jiahemachine.activity.settings.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.bean.OpenDoorBean;
import com.alvara.jiahemachine.common.CommonPopupWindow;
import com.alvara.jiahemachine.common.DensityUtil;
import com.alvara.jiahemachine.common.MachineDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 弹出测试视图逻辑
 */
public class PopDoorTestViewLogic implements View.OnClickListener {
    private final static String TAG = "PopDoorTestViewLogic";

    public Context mContext;
    private OnPopDoorTestListener mOnPopDoorTestListener;
    /**
     * mView is the anchor for showAtLocation; mVPop is inflated once in the constructor and reused
     * by every window that show() builds.
     */
    public View mView,mVPop;
    public CommonPopupWindow mPopupWindow;
    private RelativeLayout mLayoutDoorContainer;//门卡格子容器
    private MyTimerTask mMyTimerTask;
    private Timer mTimer;
    private ImageView mBtnBack;
    private List<DoorViewHolder> mDoorViewHolderList = new ArrayList<>();
    /**
     * flagRun is the index of the next cell to open and totalRun is the cell count; both overloads
     * that build cells reset them.
     */
    private int flagRun = 0;
    private int totalRun = 0;

    Handler myHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each tick opens one cell, and the tick after the last cell stops the timer: with
            // three cells, ticks at 1, 3 and 5 seconds open them and the tick at 7 seconds stops
            // it.
            if(flagRun < totalRun){
                DoorViewHolder holder = mDoorViewHolderList.get(flagRun);
                // Highlighting is done here rather than in the timer task because views may only
                // be touched on the main thread.
                holder.getLayoutContainer().setBackgroundResource(R.drawable.shape_btn_blue_selected);
                if (mOnPopDoorTestListener != null){
                    mOnPopDoorTestListener.onOpenDoor(holder);
                }
                flagRun++;
            }else{
                stopTimer();
            }
        }
    };

    public PopDoorTestViewLogic(Context context, View view) {
        mContext = context;
        mView = view;

        //窗口视图
        mVPop = LayoutInflater.from(context).inflate(R.layout.layout_pop_door_test, null);
        mLayoutDoorContainer = mVPop.findViewById(R.id.layout_door_container);
        mBtnBack = mVPop.findViewById(R.id.btn_pop_back);
        mBtnBack.setOnClickListener(this);
    }

    /**
     * 判断弹出视图是否显示
     * @return
     */
    public boolean isShowing(){
        // False before the first show call, when no window exists yet.
        if(mPopupWindow == null){
            return false;
        }
        return mPopupWindow.isShowing();
    }

    /**
     * 关闭弹出视图
     */
    public void dismiss(){
        if(mPopupWindow == null){return;}
        // The timer is stopped before the window closes so no further cells are opened.
        stopTimer();
        mPopupWindow.dismiss();
    }

    /**
     * 显示弹出视图
     */
    public void show(){
        // Each call builds a new window around the same mVPop. A run still ticking is stopped
        // first, so only the new run's timer opens doors.
        stopTimer();
        mPopupWindow = new CommonPopupWindow.Builder(mContext)
                .setView(mVPop)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .create();
        mPopupWindow.showAtLocation(mView, Gravity.TOP, 0, 0);
    }

    /**
     * 按扫描的测试门卡逻辑
     * @param start
     * @param end
     */
    public void show(int start, int end){
        show();

        // Cells from the previous run are removed before new ones are added, so the grid and
        // mDoorViewHolderList stay aligned index by index.
        if (mLayoutDoorContainer.getChildCount() != 0){
            mLayoutDoorContainer.removeAllViewsInLayout();
        }
        mDoorViewHolderList.clear();
        // Fixed six-column grid over 800 dp of width; each cell is 100 dp tall.
        int columns = 6;
        int itemW = DensityUtil.dip2px(mContext, 800) / columns;
        int itemH = DensityUtil.dip2px(mContext, 100);
        // doorId counts only doors that were found, so missing numbers leave no gap: the eighth
        // found door sits at row 1, column 1.
        int doorId = 1;
        for(int i = start; i<=end; i++){
            OpenDoorBean openDoorBean = MachineDataUtil.getInstance().getTestOpenDoorBeanByNum(i);
            // Door numbers with no stored test data are skipped.
            if (openDoorBean == null){
                continue;
            }
            int row = (doorId-1)/columns;
            int column = (doorId-1)%columns;
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_door_test,null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemW, itemH); //设置子view的宽度 高度
            params.topMargin = row*itemH;
            params.leftMargin = column*itemW;
            mLayoutDoorContainer.addView(view, params);

            LinearLayout layoutDoorTest = view.findViewById(R.id.layout_door_test);
            ((TextView) view.findViewById(R.id.tv_door_test)).setText("货道号:" + openDoorBean.getDoorNumber());
            ((TextView) view.findViewById(R.id.tv_door_address)).setText("地址:"+openDoorBean.getCardAddress());
            TextView tvC = view.findViewById(R.id.tv_door_test_c);
            TextView tvL = view.findViewById(R.id.tv_door_test_l);

            DoorViewHolder holder = new DoorViewHolder();
            holder.setLayoutContainer(layoutDoorTest);
            holder.setAddress(openDoorBean.getCardAddress());
            holder.setC(openDoorBean.getC());
            holder.setL(openDoorBean.getL());
            tvC.setText("C:"+openDoorBean.getC());
            tvL.setText("L:"+openDoorBean.getL());
            mDoorViewHolderList.add(holder);
            doorId++;
        }
        flagRun = 0;
        totalRun = mDoorViewHolderList.size();
        // With no cells, a toast is shown and no timer starts, so the empty window stays open
        // until back is pressed.
        if (totalRun == 0){
            Toast.makeText(mContext,"没有在货道中找到对应的信息",Toast.LENGTH_SHORT).show();
            return;
        }
        // Daemon timer: first tick after 1 second, then every 2 seconds.
        mTimer = new Timer(true);
        mMyTimerTask = new MyTimerTask();
        mTimer.schedule(mMyTimerTask, 1000, 2000);
    }

    /**
     * 测试指定地址弹窗显示
     * @param address 主板地址
     * @param C 矩阵C
     * @param L 矩阵L
     * @param direction  方向 1行 2列
     */
    public void show(int address, int C, int L, int direction){
        show();

        if (mLayoutDoorContainer.getChildCount() != 0){
            mLayoutDoorContainer.removeAllViewsInLayout();
        }
        mDoorViewHolderList.clear();

        // Direction 1 lays out C rows of L cells, and direction 2 swaps this to L rows of C cells.
        // C and L must be positive, because columns divides the width below and zero would throw
        // ArithmeticException.
        int columns = L;
        int rows = C;
        if (direction == 2){
            columns = C;
            rows = L;
        }

        int itemW = DensityUtil.dip2px(mContext, 800) / columns;
        int itemH = DensityUtil.dip2px(mContext, 100);

        int doorId = 1;
        // Cells are filled row by row, so they also open in that order. Example: C=3, L=4,
        // direction 1 gives 12 cells, and the cell at row 1, column 2 has C=2, L=3 and is door 7.
        for(int row = 0; row<rows; row++){
            for(int column = 0;column < columns; column++){
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_door_test,null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemW, itemH); //设置子view的宽度 高度
                params.topMargin = row*itemH;
                params.leftMargin = column*itemW;
                mLayoutDoorContainer.addView(view, params);

                LinearLayout layoutDoorTest = view.findViewById(R.id.layout_door_test);
                ((TextView) view.findViewById(R.id.tv_door_test)).setText("货道号:" + doorId);
                ((TextView) view.findViewById(R.id.tv_door_address)).setText("地址:"+address);
                TextView tvC = view.findViewById(R.id.tv_door_test_c);
                TextView tvL = view.findViewById(R.id.tv_door_test_l);

                DoorViewHolder holder = new DoorViewHolder();
                holder.setLayoutContainer(layoutDoorTest);
                holder.setAddress(address);

                // Matrix coordinates are 1-based; in column mode C follows the column and L the
                // row.
                if (direction ==2){
                    int c = column+1;
                    holder.setC(c);
                    int l = row+1;
                    holder.setL(l);
                    tvC.setText("C:"+c);
                    tvL.setText("L:"+l);
                }else{
                    int c = row+1;
                    holder.setC(c);
                    int l = column+1;
                    holder.setL(l);
                    tvC.setText("C:"+c);
                    tvL.setText("L:"+l);
                }
                mDoorViewHolderList.add(holder);
                doorId++;
            }
        }
        // This overload has no empty check; with zero cells the first tick just stops the timer.
        flagRun = 0;
        totalRun = mDoorViewHolderList.size();
        mTimer = new Timer(true);
        mMyTimerTask = new MyTimerTask();
        mTimer.schedule(mMyTimerTask, 1000, 2000);
    }

    /**
     * 停止定时器
     */
    private void stopTimer(){
        // Only mTimer is null-checked; the task is created and cleared together with it, so both
        // are set or both are null.
        if(mTimer == null){
            return;
        }
        // Both are cancelled and cleared so a later show can create fresh ones.
        mMyTimerTask.cancel();
        mMyTimerTask = null;
        mTimer.cancel();
        mTimer = null;
    }

    /**
     * In this class only the back button registers this listener, so a click here closes the
     * popup.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // The message content is unused; any message moves the sequence on by one cell.
            myHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Receives each cell in turn on the main thread, after its highlight is set.
     */
    public interface OnPopDoorTestListener{
        void onOpenDoor(DoorViewHolder doorViewHolder);
    }

    public void setOnPopDoorTestListener(OnPopDoorTestListener listener){
        mOnPopDoorTestListener = listener;
    }

    //格子视图holder
    public static class DoorViewHolder{
        /**
         * Defaults to board address 1 until setAddress is called; c and l default to 0.
         */
        private int address = 1;
        private int c,l;
        private LinearLayout layoutContainer;

        public int getAddress() {
            return address;
        }

        public int getC() {
            return c;
        }

        public int getL() {
            return l;
        }

        public LinearLayout getLayoutContainer() {
            return layoutContainer;
        }

        public void setAddress(int address) {
            this.address = address;
        }

        public void setC(int c) {
            this.c = c;
        }

        public void setL(int l) {
            this.l = l;
        }

        public void setLayoutContainer(LinearLayout layoutContainer) {
            this.layoutContainer = layoutContainer;
        }
    }

}
