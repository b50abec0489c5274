/*
 * A screen with two serial-port tools for a driver board picked from Constants.DOOR_ADDRESS. One
 * tool sends an address-change command. The other sends a Send01Code command to an address and
 * reports whether a reply came back. Each tool pairs a clickable address TextView with a button:
 * the TextView opens a picker dialog and stores the chosen entry as its text, and the button reads
 * that text back, builds the command, logs its hex bytes and hands it to the SerialManager
 * singleton with a Callback. The callback writes a success or failure word into the tool's result
 * TextView and shows a matching toast.
 */
package com.alvara.jiahemachine.activity.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.common.Constants;
import com.alvara.jiahemachine.serial.DataConversion;
import com.alvara.jiahemachine.serial.SerialManager;
import com.alvara.jiahemachine.serial.command.recv.Recv01Code;
import com.alvara.jiahemachine.serial.command.recv.RecvFFChangeAddressDoor;
import com.alvara.jiahemachine.serial.command.send.Send01Code;
import com.alvara.jiahemachine.serial.command.send.SendFFChangeAddressDoor;
import com.alvara.jiahemachine.serial.core.Callback;

/**
 * 脉冲测试页面
 */
public class CardManageFragment extends Fragment implements View.OnClickListener {


    /**
     * Address chosen for the address-change tool. Its text is parsed as an int when the set button
     * is pressed.
     */
    private TextView mTvAddressNew;
    /**
     * Shows the outcome of the last address-change command sent.
     */
    private TextView mTvAddressResult;
    /**
     * Address chosen for the test tool, and below it the field that shows the reply status of the
     * test command.
     */
    private TextView mTvTestAddress;
    private TextView mTvTestResult;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CardManageFragment.
     */
    public static CardManageFragment newInstance() {
        // The arguments Bundle is empty, and this fragment never reads it.
        CardManageFragment fragment = new CardManageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_card_manage, container, false);

        // 脉冲调试
        mTvTestAddress = view.findViewById(R.id.tv_test_address);
        mTvTestResult = view.findViewById(R.id.tv_test_result);
        // The address text and both buttons all route to onClick, which tells them apart by view
        // id.
        mTvTestAddress.setOnClickListener(this);
        view.findViewById(R.id.btn_test).setOnClickListener(this);


        // 修改地址
        mTvAddressNew = view.findViewById(R.id.tv_address_new);
        mTvAddressResult = view.findViewById(R.id.tv_address_result);
        mTvAddressNew.setOnClickListener(this);
        view.findViewById(R.id.btn_address_setting).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_address_new) {
            // The picker lists Constants.DOOR_ADDRESS, and the tapped index picks the string
            // copied into the field. So the field is either empty or holds one of those entries.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("请选择驱动板地址");
            builder.setItems(Constants.DOOR_ADDRESS, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mTvAddressNew.setText(Constants.DOOR_ADDRESS[which]);
                }
            });
            builder.create().show();
        } else if (v.getId() == R.id.btn_address_setting) {
            String stringAddress = mTvAddressNew.getText().toString();
            // Nothing has been picked yet, so return before any command is built.
            if (stringAddress.isEmpty()) {
                Toast.makeText(getActivity(), "请选择当前地址", Toast.LENGTH_SHORT).show();
                return;
            }

            // The picked entry must be a decimal integer string, because Integer.parseInt throws
            // NumberFormatException otherwise.
            int address = Integer.parseInt(stringAddress);
            // The byte cast keeps only the low 8 bits. Values 0 to 127 pass through unchanged, 200
            // becomes the byte -56 (0xC8), and 300 would become 44.
            SendFFChangeAddressDoor send = new SendFFChangeAddressDoor((byte) address);
            // Logs the encoded frame as hex so the bytes put on the serial line can be checked in
            // logcat.
            Log.i("CardManageFragment", "修改地址命令:" + DataConversion.encodeHexString(send.toBytes()));
            Toast.makeText(getActivity(), "命令已发送，请等待回应", Toast.LENGTH_SHORT).show();
            // Only the callback changes the result field, so the previous outcome stays visible
            // until the new one arrives.
            SerialManager.get().changeAddress(send, new Callback<RecvFFChangeAddressDoor>() {
                @Override
                public void onSuccess(RecvFFChangeAddressDoor result) {
                    mTvAddressResult.setText("设置成功");
                    Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(Throwable e) {
                    mTvAddressResult.setText("设置失败");
                    Toast.makeText(getActivity(), "设置失败", Toast.LENGTH_SHORT).show();
                }
            });

        } else if (v.getId() == R.id.tv_test_address) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("请选择驱动板地址");
            builder.setItems(Constants.DOOR_ADDRESS, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mTvTestAddress.setText(Constants.DOOR_ADDRESS[which]);
                }
            });
            builder.create().show();
        } else if (v.getId() == R.id.btn_test) {
            String stringAddress = mTvTestAddress.getText().toString();
            if (stringAddress.isEmpty()) {
                Toast.makeText(getActivity(), "请选择地址", Toast.LENGTH_SHORT).show();
                return;
            }

            int address = Integer.parseInt(stringAddress);
            // Send01Code takes the int address directly, without the byte cast used for the
            // address-change command.
            Send01Code send = new Send01Code(address);
            Log.i("CardManageFragment", "命令:" + DataConversion.encodeHexString(send.toBytes()));
            Toast.makeText(getActivity(), "命令已发送，请等待回应", Toast.LENGTH_SHORT).show();
            // Unlike the address tool, the test result is reset to a placeholder before sending.
            // This keeps an older outcome from being read as the reply to this command.
            mTvTestResult.setText("暂无结果");
            SerialManager.get().codeDoor(send, new Callback<Recv01Code>() {
                @Override
                public void onSuccess(Recv01Code result) {
                    mTvTestResult.setText("回应成功");
                    Toast.makeText(getActivity(), "回应成功", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(Throwable e) {
                    mTvTestResult.setText("回应失败");
                    Toast.makeText(getActivity(), "回应失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
