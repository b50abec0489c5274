/*
 * Binds one address section of a settings layout, chosen by a zero-based index, and exports its
 * choices as JSON. The constructor takes that index's view ids from parallel id tables, finds the
 * views and wires the click listeners. The listeners then change state held in fields and in view
 * tags, and repaint icons to match. Each C and L cell keeps its on/off state in its ImageView tag
 * as 0 or 1, and the row/column choice is kept in mDirection. getJsonData reads that state back.
 * It returns null when the section is closed and throws DoorCardAddressException when the C or L
 * group has no cell on.
 */
package com.alvara.jiahemachine.activity.settings.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvara.jiahemachine.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is tied to one index and touches only the views found at that index, so instances
 * built with different indexes keep separate state.
 */
public class DoorInitAddressViewLogic {

    /**
     * Each id table below has eight entries, one per section. The constructor reads only entry
     * [index] from each, so index must be 0 to 7 or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] arrayLayoutAddress;
    private int[] arrayIvAddress;
    private int[] arrayLayoutAddressContainer;
    /**
     * Row and column choice buttons and their icons, one id per section.
     */
    private int[] arrayBtnCRow;
    private int[] arrayIvCRow;
    private int[] arrayBtnCColumn;
    private int[] arrayIvCColumn;
    /**
     * Fourteen button/icon table pairs for the C group. Table CN holds cell N of every section, so
     * arrayBtnC3[index] is cell 3 of the section at index.
     */
    private int[] arrayBtnC1;
    private int[] arrayIvC1;
    private int[] arrayBtnC2;
    private int[] arrayIvC2;
    private int[] arrayBtnC3;
    private int[] arrayIvC3;
    private int[] arrayBtnC4;
    private int[] arrayIvC4;
    private int[] arrayBtnC5;
    private int[] arrayIvC5;
    private int[] arrayBtnC6;
    private int[] arrayIvC6;
    private int[] arrayBtnC7;
    private int[] arrayIvC7;
    private int[] arrayBtnC8;
    private int[] arrayIvC8;
    private int[] arrayBtnC9;
    private int[] arrayIvC9;
    private int[] arrayBtnC10;
    private int[] arrayIvC10;
    private int[] arrayBtnC11;
    private int[] arrayIvC11;
    private int[] arrayBtnC12;
    private int[] arrayIvC12;
    private int[] arrayBtnC13;
    private int[] arrayIvC13;
    private int[] arrayBtnC14;
    private int[] arrayIvC14;

    /**
     * Ten button/icon table pairs for the L group, laid out the same way as the C tables.
     */
    private int[] arrayBtnL1;
    private int[] arrayIvL1;
    private int[] arrayBtnL2;
    private int[] arrayIvL2;
    private int[] arrayBtnL3;
    private int[] arrayIvL3;
    private int[] arrayBtnL4;
    private int[] arrayIvL4;
    private int[] arrayBtnL5;
    private int[] arrayIvL5;
    private int[] arrayBtnL6;
    private int[] arrayIvL6;
    private int[] arrayBtnL7;
    private int[] arrayIvL7;
    private int[] arrayBtnL8;
    private int[] arrayIvL8;
    private int[] arrayBtnL9;
    private int[] arrayIvL9;
    private int[] arrayBtnL10;
    private int[] arrayIvL10;

    /**
     * Views resolved for this instance's section only, kept so the listeners can repaint them
     * without another lookup.
     */
    private ImageView mIvAddress;
    private LinearLayout mLayoutAddressContainer;
    private ImageView mIvCRow;
    private ImageView mIvCColumn;
    /**
     * Icons of the 14 C cells in cell order. Position i is toggled by the button tagged i and is
     * exported under key C_(i+1).
     */
    private ImageView[] mIvC;
    /**
     * Icons of the 10 L cells, indexed and exported the same way as mIvC, under keys L_1 to L_10.
     */
    private ImageView[] mIvL;

    /**
     * One-based address string derived from index, written as the address value in the JSON.
     */
    private String mAddress;

    /** 行：1  列：2 */
    private String mDirection = "1";

    /**
     * Whether the section is expanded. Only an open section contributes JSON, because getJsonData
     * returns null while this is false.
     */
    private boolean isOpen;

    /**
     * Needs a root view that holds every section's ids. All setup reads entry [index] of the
     * tables, so the id order in each table must match the section order.
     */
    public DoorInitAddressViewLogic(int index, View view) {
        this.isOpen = false;
        // The tables are built inside the constructor, so every instance carries its own copy even
        // though it reads a single column of each.
        this.arrayLayoutAddress = new int[] {
                R.id.layout_address1, R.id.layout_address2, R.id.layout_address3, R.id.layout_address4,
                R.id.layout_address5, R.id.layout_address6, R.id.layout_address7, R.id.layout_address8
        };
        this.arrayIvAddress = new int[] {
                R.id.iv_address1, R.id.iv_address2, R.id.iv_address3, R.id.iv_address4,
                R.id.iv_address5, R.id.iv_address6, R.id.iv_address7, R.id.iv_address8
        };
        this.arrayLayoutAddressContainer = new int[] {
                R.id.layout_address_container1, R.id.layout_address_container2,
                R.id.layout_address_container3, R.id.layout_address_container4,
                R.id.layout_address_container5, R.id.layout_address_container6,
                R.id.layout_address_container7, R.id.layout_address_container8
        };
        this.arrayBtnCRow = new int[] {
                R.id.btn_c_row1, R.id.btn_c_row2, R.id.btn_c_row3, R.id.btn_c_row4,
                R.id.btn_c_row5, R.id.btn_c_row6, R.id.btn_c_row7, R.id.btn_c_row8
        };
        this.arrayIvCRow = new int[] {
                R.id.iv_c_row1, R.id.iv_c_row2, R.id.iv_c_row3, R.id.iv_c_row4,
                R.id.iv_c_row5, R.id.iv_c_row6, R.id.iv_c_row7, R.id.iv_c_row8
        };
        this.arrayBtnCColumn = new int[] {
                R.id.btn_c_column1, R.id.btn_c_column2, R.id.btn_c_column3, R.id.btn_c_column4,
                R.id.btn_c_column5, R.id.btn_c_column6, R.id.btn_c_column7, R.id.btn_c_column8
        };
        this.arrayIvCColumn = new int[] {
                R.id.iv_c_column1, R.id.iv_c_column2, R.id.iv_c_column3, R.id.iv_c_column4,
                R.id.iv_c_column5, R.id.iv_c_column6, R.id.iv_c_column7, R.id.iv_c_column8
        };
        this.arrayBtnC1 = new int[] {
                R.id.btn_c_1_1, R.id.btn_c_1_2, R.id.btn_c_1_3, R.id.btn_c_1_4,
                R.id.btn_c_1_5, R.id.btn_c_1_6, R.id.btn_c_1_7, R.id.btn_c_1_8
        };
        this.arrayIvC1 = new int[] {
                R.id.iv_c_1_1, R.id.iv_c_1_2, R.id.iv_c_1_3, R.id.iv_c_1_4,
                R.id.iv_c_1_5, R.id.iv_c_1_6, R.id.iv_c_1_7, R.id.iv_c_1_8
        };
        this.arrayBtnC2 = new int[] {
                R.id.btn_c_2_1, R.id.btn_c_2_2, R.id.btn_c_2_3, R.id.btn_c_2_4,
                R.id.btn_c_2_5, R.id.btn_c_2_6, R.id.btn_c_2_7, R.id.btn_c_2_8
        };
        this.arrayIvC2 = new int[] {
                R.id.iv_c_2_1, R.id.iv_c_2_2, R.id.iv_c_2_3, R.id.iv_c_2_4,
                R.id.iv_c_2_5, R.id.iv_c_2_6, R.id.iv_c_2_7, R.id.iv_c_2_8
        };
        this.arrayBtnC3 = new int[] {
                R.id.btn_c_3_1, R.id.btn_c_3_2, R.id.btn_c_3_3, R.id.btn_c_3_4,
                R.id.btn_c_3_5, R.id.btn_c_3_6, R.id.btn_c_3_7, R.id.btn_c_3_8
        };
        this.arrayIvC3 = new int[] {
                R.id.iv_c_3_1, R.id.iv_c_3_2, R.id.iv_c_3_3, R.id.iv_c_3_4,
                R.id.iv_c_3_5, R.id.iv_c_3_6, R.id.iv_c_3_7, R.id.iv_c_3_8
        };
        this.arrayBtnC4 = new int[] {
                R.id.btn_c_4_1, R.id.btn_c_4_2, R.id.btn_c_4_3, R.id.btn_c_4_4,
                R.id.btn_c_4_5, R.id.btn_c_4_6, R.id.btn_c_4_7, R.id.btn_c_4_8
        };
        this.arrayIvC4 = new int[] {
                R.id.iv_c_4_1, R.id.iv_c_4_2, R.id.iv_c_4_3, R.id.iv_c_4_4,
                R.id.iv_c_4_5, R.id.iv_c_4_6, R.id.iv_c_4_7, R.id.iv_c_4_8
        };
        this.arrayBtnC5 = new int[] {
                R.id.btn_c_5_1, R.id.btn_c_5_2, R.id.btn_c_5_3, R.id.btn_c_5_4,
                R.id.btn_c_5_5, R.id.btn_c_5_6, R.id.btn_c_5_7, R.id.btn_c_5_8
        };
        this.arrayIvC5 = new int[] {
                R.id.iv_c_5_1, R.id.iv_c_5_2, R.id.iv_c_5_3, R.id.iv_c_5_4,
                R.id.iv_c_5_5, R.id.iv_c_5_6, R.id.iv_c_5_7, R.id.iv_c_5_8
        };
        this.arrayBtnC6 = new int[] {
                R.id.btn_c_6_1, R.id.btn_c_6_2, R.id.btn_c_6_3, R.id.btn_c_6_4,
                R.id.btn_c_6_5, R.id.btn_c_6_6, R.id.btn_c_6_7, R.id.btn_c_6_8
        };
        this.arrayIvC6 = new int[] {
                R.id.iv_c_6_1, R.id.iv_c_6_2, R.id.iv_c_6_3, R.id.iv_c_6_4,
                R.id.iv_c_6_5, R.id.iv_c_6_6, R.id.iv_c_6_7, R.id.iv_c_6_8
        };
        this.arrayBtnC7 = new int[] {
                R.id.btn_c_7_1, R.id.btn_c_7_2, R.id.btn_c_7_3, R.id.btn_c_7_4,
                R.id.btn_c_7_5, R.id.btn_c_7_6, R.id.btn_c_7_7, R.id.btn_c_7_8
        };
        this.arrayIvC7 = new int[] {
                R.id.iv_c_7_1, R.id.iv_c_7_2, R.id.iv_c_7_3, R.id.iv_c_7_4,
                R.id.iv_c_7_5, R.id.iv_c_7_6, R.id.iv_c_7_7, R.id.iv_c_7_8
        };
        this.arrayBtnC8 = new int[] {
                R.id.btn_c_8_1, R.id.btn_c_8_2, R.id.btn_c_8_3, R.id.btn_c_8_4,
                R.id.btn_c_8_5, R.id.btn_c_8_6, R.id.btn_c_8_7, R.id.btn_c_8_8
        };
        this.arrayIvC8 = new int[] {
                R.id.iv_c_8_1, R.id.iv_c_8_2, R.id.iv_c_8_3, R.id.iv_c_8_4,
                R.id.iv_c_8_5, R.id.iv_c_8_6, R.id.iv_c_8_7, R.id.iv_c_8_8
        };
        this.arrayBtnC9 = new int[] {
                R.id.btn_c_9_1, R.id.btn_c_9_2, R.id.btn_c_9_3, R.id.btn_c_9_4,
                R.id.btn_c_9_5, R.id.btn_c_9_6, R.id.btn_c_9_7, R.id.btn_c_9_8
        };
        this.arrayIvC9 = new int[] {
                R.id.iv_c_9_1, R.id.iv_c_9_2, R.id.iv_c_9_3, R.id.iv_c_9_4,
                R.id.iv_c_9_5, R.id.iv_c_9_6, R.id.iv_c_9_7, R.id.iv_c_9_8
        };
        this.arrayBtnC10 = new int[] {
                R.id.btn_c_10_1, R.id.btn_c_10_2, R.id.btn_c_10_3, R.id.btn_c_10_4,
                R.id.btn_c_10_5, R.id.btn_c_10_6, R.id.btn_c_10_7, R.id.btn_c_10_8
        };
        this.arrayIvC10 = new int[] {
                R.id.iv_c_10_1, R.id.iv_c_10_2, R.id.iv_c_10_3, R.id.iv_c_10_4,
                R.id.iv_c_10_5, R.id.iv_c_10_6, R.id.iv_c_10_7, R.id.iv_c_10_8
        };
        this.arrayBtnC11 = new int[] {
                R.id.btn_c_11_1, R.id.btn_c_11_2, R.id.btn_c_11_3, R.id.btn_c_11_4,
                R.id.btn_c_11_5, R.id.btn_c_11_6, R.id.btn_c_11_7, R.id.btn_c_11_8
        };
        this.arrayIvC11 = new int[] {
                R.id.iv_c_11_1, R.id.iv_c_11_2, R.id.iv_c_11_3, R.id.iv_c_11_4,
                R.id.iv_c_11_5, R.id.iv_c_11_6, R.id.iv_c_11_7, R.id.iv_c_11_8
        };
        this.arrayBtnC12 = new int[] {
                R.id.btn_c_12_1, R.id.btn_c_12_2, R.id.btn_c_12_3, R.id.btn_c_12_4,
                R.id.btn_c_12_5, R.id.btn_c_12_6, R.id.btn_c_12_7, R.id.btn_c_12_8
        };
        this.arrayIvC12 = new int[] {
                R.id.iv_c_12_1, R.id.iv_c_12_2, R.id.iv_c_12_3, R.id.iv_c_12_4,
                R.id.iv_c_12_5, R.id.iv_c_12_6, R.id.iv_c_12_7, R.id.iv_c_12_8
        };
        this.arrayBtnC13 = new int[] {
                R.id.btn_c_13_1, R.id.btn_c_13_2, R.id.btn_c_13_3, R.id.btn_c_13_4,
                R.id.btn_c_13_5, R.id.btn_c_13_6, R.id.btn_c_13_7, R.id.btn_c_13_8
        };
        this.arrayIvC13 = new int[] {
                R.id.iv_c_13_1, R.id.iv_c_13_2, R.id.iv_c_13_3, R.id.iv_c_13_4,
                R.id.iv_c_13_5, R.id.iv_c_13_6, R.id.iv_c_13_7, R.id.iv_c_13_8
        };
        this.arrayBtnC14 = new int[] {
                R.id.btn_c_14_1, R.id.btn_c_14_2, R.id.btn_c_14_3, R.id.btn_c_14_4,
                R.id.btn_c_14_5, R.id.btn_c_14_6, R.id.btn_c_14_7, R.id.btn_c_14_8
        };
        this.arrayIvC14 = new int[] {
                R.id.iv_c_14_1, R.id.iv_c_14_2, R.id.iv_c_14_3, R.id.iv_c_14_4,
                R.id.iv_c_14_5, R.id.iv_c_14_6, R.id.iv_c_14_7, R.id.iv_c_14_8
        };
        this.arrayBtnL1 = new int[] {
                R.id.btn_l_1_1, R.id.btn_l_1_2, R.id.btn_l_1_3, R.id.btn_l_1_4,
                R.id.btn_l_1_5, R.id.btn_l_1_6, R.id.btn_l_1_7, R.id.btn_l_1_8
        };
        this.arrayIvL1 = new int[] {
                R.id.iv_l_1_1, R.id.iv_l_1_2, R.id.iv_l_1_3, R.id.iv_l_1_4,
                R.id.iv_l_1_5, R.id.iv_l_1_6, R.id.iv_l_1_7, R.id.iv_l_1_8
        };
        this.arrayBtnL2 = new int[] {
                R.id.btn_l_2_1, R.id.btn_l_2_2, R.id.btn_l_2_3, R.id.btn_l_2_4,
                R.id.btn_l_2_5, R.id.btn_l_2_6, R.id.btn_l_2_7, R.id.btn_l_2_8
        };
        this.arrayIvL2 = new int[] {
                R.id.iv_l_2_1, R.id.iv_l_2_2, R.id.iv_l_2_3, R.id.iv_l_2_4,
                R.id.iv_l_2_5, R.id.iv_l_2_6, R.id.iv_l_2_7, R.id.iv_l_2_8
        };
        this.arrayBtnL3 = new int[] {
                R.id.btn_l_3_1, R.id.btn_l_3_2, R.id.btn_l_3_3, R.id.btn_l_3_4,
                R.id.btn_l_3_5, R.id.btn_l_3_6, R.id.btn_l_3_7, R.id.btn_l_3_8
        };
        this.arrayIvL3 = new int[] {
                R.id.iv_l_3_1, R.id.iv_l_3_2, R.id.iv_l_3_3, R.id.iv_l_3_4,
                R.id.iv_l_3_5, R.id.iv_l_3_6, R.id.iv_l_3_7, R.id.iv_l_3_8
        };
        this.arrayBtnL4 = new int[] {
                R.id.btn_l_4_1, R.id.btn_l_4_2, R.id.btn_l_4_3, R.id.btn_l_4_4,
                R.id.btn_l_4_5, R.id.btn_l_4_6, R.id.btn_l_4_7, R.id.btn_l_4_8
        };
        this.arrayIvL4 = new int[] {
                R.id.iv_l_4_1, R.id.iv_l_4_2, R.id.iv_l_4_3, R.id.iv_l_4_4,
                R.id.iv_l_4_5, R.id.iv_l_4_6, R.id.iv_l_4_7, R.id.iv_l_4_8
        };
        this.arrayBtnL5 = new int[] {
                R.id.btn_l_5_1, R.id.btn_l_5_2, R.id.btn_l_5_3, R.id.btn_l_5_4,
                R.id.btn_l_5_5, R.id.btn_l_5_6, R.id.btn_l_5_7, R.id.btn_l_5_8
        };
        this.arrayIvL5 = new int[] {
                R.id.iv_l_5_1, R.id.iv_l_5_2, R.id.iv_l_5_3, R.id.iv_l_5_4,
                R.id.iv_l_5_5, R.id.iv_l_5_6, R.id.iv_l_5_7, R.id.iv_l_5_8
        };
        this.arrayBtnL6 = new int[] {
                R.id.btn_l_6_1, R.id.btn_l_6_2, R.id.btn_l_6_3, R.id.btn_l_6_4,
                R.id.btn_l_6_5, R.id.btn_l_6_6, R.id.btn_l_6_7, R.id.btn_l_6_8
        };
        this.arrayIvL6 = new int[] {
                R.id.iv_l_6_1, R.id.iv_l_6_2, R.id.iv_l_6_3, R.id.iv_l_6_4,
                R.id.iv_l_6_5, R.id.iv_l_6_6, R.id.iv_l_6_7, R.id.iv_l_6_8
        };
        this.arrayBtnL7 = new int[] {
                R.id.btn_l_7_1, R.id.btn_l_7_2, R.id.btn_l_7_3, R.id.btn_l_7_4,
                R.id.btn_l_7_5, R.id.btn_l_7_6, R.id.btn_l_7_7, R.id.btn_l_7_8
        };
        this.arrayIvL7 = new int[] {
                R.id.iv_l_7_1, R.id.iv_l_7_2, R.id.iv_l_7_3, R.id.iv_l_7_4,
                R.id.iv_l_7_5, R.id.iv_l_7_6, R.id.iv_l_7_7, R.id.iv_l_7_8
        };
        this.arrayBtnL8 = new int[] {
                R.id.btn_l_8_1, R.id.btn_l_8_2, R.id.btn_l_8_3, R.id.btn_l_8_4,
                R.id.btn_l_8_5, R.id.btn_l_8_6, R.id.btn_l_8_7, R.id.btn_l_8_8
        };
        this.arrayIvL8 = new int[] {
                R.id.iv_l_8_1, R.id.iv_l_8_2, R.id.iv_l_8_3, R.id.iv_l_8_4,
                R.id.iv_l_8_5, R.id.iv_l_8_6, R.id.iv_l_8_7, R.id.iv_l_8_8
        };
        this.arrayBtnL9 = new int[] {
                R.id.btn_l_9_1, R.id.btn_l_9_2, R.id.btn_l_9_3, R.id.btn_l_9_4,
                R.id.btn_l_9_5, R.id.btn_l_9_6, R.id.btn_l_9_7, R.id.btn_l_9_8
        };
        this.arrayIvL9 = new int[] {
                R.id.iv_l_9_1, R.id.iv_l_9_2, R.id.iv_l_9_3, R.id.iv_l_9_4,
                R.id.iv_l_9_5, R.id.iv_l_9_6, R.id.iv_l_9_7, R.id.iv_l_9_8
        };
        this.arrayBtnL10 = new int[] {
                R.id.btn_l_10_1, R.id.btn_l_10_2, R.id.btn_l_10_3, R.id.btn_l_10_4,
                R.id.btn_l_10_5, R.id.btn_l_10_6, R.id.btn_l_10_7, R.id.btn_l_10_8
        };
        this.arrayIvL10 = new int[] {
                R.id.iv_l_10_1, R.id.iv_l_10_2, R.id.iv_l_10_3, R.id.iv_l_10_4,
                R.id.iv_l_10_5, R.id.iv_l_10_6, R.id.iv_l_10_7, R.id.iv_l_10_8
        };

        // Index 0 gives address "1" and index 7 gives address "8".
        mAddress = String.valueOf(index + 1);
        // Tapping the section header toggles isOpen, and the row and column buttons set
        // mDirection.
        view.findViewById(arrayLayoutAddress[index]).setOnClickListener(onLayoutAddressClick);
        view.findViewById(arrayBtnCRow[index]).setOnClickListener(onBtnCRowClick);
        view.findViewById(arrayBtnCColumn[index]).setOnClickListener(onBtnCColumnClick);
        // Header icon and container are kept so the header listener can show open or closed
        // without searching the view tree again.
        mIvAddress = view.findViewById(arrayIvAddress[index]);
        mLayoutAddressContainer = view.findViewById(arrayLayoutAddressContainer[index]);
        mIvCRow = view.findViewById(arrayIvCRow[index]);
        mIvCColumn = view.findViewById(arrayIvCColumn[index]);
        // The order here fixes the mapping from array position to cell number: position 0 is cell
        // 1 and position 13 is cell 14.
        mIvC = new ImageView[] {
                view.findViewById(arrayIvC1[index]), view.findViewById(arrayIvC2[index]),
                view.findViewById(arrayIvC3[index]), view.findViewById(arrayIvC4[index]),
                view.findViewById(arrayIvC5[index]), view.findViewById(arrayIvC6[index]),
                view.findViewById(arrayIvC7[index]), view.findViewById(arrayIvC8[index]),
                view.findViewById(arrayIvC9[index]), view.findViewById(arrayIvC10[index]),
                view.findViewById(arrayIvC11[index]), view.findViewById(arrayIvC12[index]),
                view.findViewById(arrayIvC13[index]), view.findViewById(arrayIvC14[index])
        };
        // All 14 C buttons share one listener, which tells them apart by the tags set just below.
        view.findViewById(arrayBtnC1[index]).setOnClickListener(onBtnClickC);
        view.findViewById(arrayBtnC2[index]).setOnClickListener(onBtnClickC);
        view.findViewById(arrayBtnC3[index]).setOnClickListener(onBtnClickC);
        view.findViewById(arrayBtnC4[index]).setOnClickListener(onBtnClickC);
        view.findViewById(arrayBtnC5[index]).setOnClickListener(onBtnClickC);
        view.findViewById(arrayBtnC6[index]).setOnClickListener(onBtnClickC);
        view.findViewById(arrayBtnC7[index]).setOnClickListener(onBtnClickC);
        view.findViewById(arrayBtnC8[index]).setOnClickListener(onBtnClickC);
        view.findViewById(arrayBtnC9[index]).setOnClickListener(onBtnClickC);
        view.findViewById(arrayBtnC10[index]).setOnClickListener(onBtnClickC);
        view.findViewById(arrayBtnC11[index]).setOnClickListener(onBtnClickC);
        view.findViewById(arrayBtnC12[index]).setOnClickListener(onBtnClickC);
        view.findViewById(arrayBtnC13[index]).setOnClickListener(onBtnClickC);
        view.findViewById(arrayBtnC14[index]).setOnClickListener(onBtnClickC);
        // Button tags are fixed positions into mIvC, unlike the icon tags, which carry on/off
        // state. For example, the button tagged 4 toggles mIvC[4], which is exported as C_5.
        view.findViewById(arrayBtnC1[index]).setTag(0);
        view.findViewById(arrayBtnC2[index]).setTag(1);
        view.findViewById(arrayBtnC3[index]).setTag(2);
        view.findViewById(arrayBtnC4[index]).setTag(3);
        view.findViewById(arrayBtnC5[index]).setTag(4);
        view.findViewById(arrayBtnC6[index]).setTag(5);
        view.findViewById(arrayBtnC7[index]).setTag(6);
        view.findViewById(arrayBtnC8[index]).setTag(7);
        view.findViewById(arrayBtnC9[index]).setTag(8);
        view.findViewById(arrayBtnC10[index]).setTag(9);
        view.findViewById(arrayBtnC11[index]).setTag(10);
        view.findViewById(arrayBtnC12[index]).setTag(11);
        view.findViewById(arrayBtnC13[index]).setTag(12);
        view.findViewById(arrayBtnC14[index]).setTag(13);
        // Same pattern as the C group, with ten L cells in cell order.
        mIvL = new ImageView[] {
                view.findViewById(arrayIvL1[index]), view.findViewById(arrayIvL2[index]),
                view.findViewById(arrayIvL3[index]), view.findViewById(arrayIvL4[index]),
                view.findViewById(arrayIvL5[index]), view.findViewById(arrayIvL6[index]),
                view.findViewById(arrayIvL7[index]), view.findViewById(arrayIvL8[index]),
                view.findViewById(arrayIvL9[index]), view.findViewById(arrayIvL10[index])
        };
        view.findViewById(arrayBtnL1[index]).setOnClickListener(onBtnClickL);
        view.findViewById(arrayBtnL2[index]).setOnClickListener(onBtnClickL);
        view.findViewById(arrayBtnL3[index]).setOnClickListener(onBtnClickL);
        view.findViewById(arrayBtnL4[index]).setOnClickListener(onBtnClickL);
        view.findViewById(arrayBtnL5[index]).setOnClickListener(onBtnClickL);
        view.findViewById(arrayBtnL6[index]).setOnClickListener(onBtnClickL);
        view.findViewById(arrayBtnL7[index]).setOnClickListener(onBtnClickL);
        view.findViewById(arrayBtnL8[index]).setOnClickListener(onBtnClickL);
        view.findViewById(arrayBtnL9[index]).setOnClickListener(onBtnClickL);
        view.findViewById(arrayBtnL10[index]).setOnClickListener(onBtnClickL);
        // Positions 0 to 9 into mIvL. The listener casts the tag to int, so it must stay an
        // Integer.
        view.findViewById(arrayBtnL1[index]).setTag(0);
        view.findViewById(arrayBtnL2[index]).setTag(1);
        view.findViewById(arrayBtnL3[index]).setTag(2);
        view.findViewById(arrayBtnL4[index]).setTag(3);
        view.findViewById(arrayBtnL5[index]).setTag(4);
        view.findViewById(arrayBtnL6[index]).setTag(5);
        view.findViewById(arrayBtnL7[index]).setTag(6);
        view.findViewById(arrayBtnL8[index]).setTag(7);
        view.findViewById(arrayBtnL9[index]).setTag(8);
        view.findViewById(arrayBtnL10[index]).setTag(9);

        // Every icon starts off with tag 0. The click listeners and getJsonData cast these tags to
        // int, so each icon needs a tag before any click or export.
        for (ImageView ivC : mIvC) {
            ivC.setTag(0);
        }
        for (ImageView ivL : mIvL) {
            ivL.setTag(0);
        }

        // Only the section at index 0 starts open. Any other section exports nothing until its
        // header is tapped.
        if (index == 0) {
            isOpen = true;
        }
        // Paints the row/column icons for the default direction "1", so row shows as chosen at the
        // start.
        changeCDirection();
    }

    private View.OnClickListener onLayoutAddressClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The header icon follows the new state: open shows icon_wuxiao_xuanzhong, closed
            // shows icon_wuxiao_wei_xuanzhong, the same pair the cells use for on and off.
            isOpen = !isOpen;
            mLayoutAddressContainer.setVisibility(isOpen ? View.VISIBLE : View.GONE);
            mIvAddress.setImageResource(isOpen ? R.mipmap.icon_wuxiao_xuanzhong : R.mipmap.icon_wuxiao_wei_xuanzhong);
        }
    };

    /**
     * Row and column are exclusive. Each button sets mDirection outright rather than toggling it,
     * then repaints both icons, so tapping row twice leaves row chosen.
     */
    private View.OnClickListener onBtnCRowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDirection = "1";
            changeCDirection();
        }
    };

    /**
     * Column sets "2", the only value other than "1" that the code ever assigns.
     */
    private View.OnClickListener onBtnCColumnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDirection = "2";
            changeCDirection();
        }
    };

    /**
     * Toggles one C cell. It reads the cell position from the clicked button's tag and flips the
     * matching icon's tag between 0 and 1, swapping its image to match.
     */
    private View.OnClickListener onBtnClickC = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast unboxes the Integer stored by the constructor. It is a position into mIvC,
            // from 0 to 13.
            int index = (int) v.getTag();
            // Only tag 0 counts as off, so any other value goes to the else branch and is turned
            // back to 0.
            if ((int) mIvC[index].getTag() == 0) {
                mIvC[index].setTag(1);
                mIvC[index].setImageResource(R.mipmap.icon_wuxiao_xuanzhong);
            } else {
                mIvC[index].setTag(0);
                mIvC[index].setImageResource(R.mipmap.icon_wuxiao_wei_xuanzhong);
            }
        }
    };

    /**
     * Same toggle for the L cells, using button tags 0 to 9 as positions into mIvL.
     */
    private View.OnClickListener onBtnClickL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            // Icon tag 0 means off and goes to 1 with the on image. A second tap on the same
            // button returns it to 0.
            if ((int) mIvL[index].getTag() == 0) {
                mIvL[index].setTag(1);
                mIvL[index].setImageResource(R.mipmap.icon_wuxiao_xuanzhong);
            } else {
                mIvL[index].setTag(0);
                mIvL[index].setImageResource(R.mipmap.icon_wuxiao_wei_xuanzhong);
            }
        }
    };

    /**
     * Any direction value other than "1" paints column as chosen. The listeners only ever set "1"
     * or "2", so the else branch is the column case.
     */
    private void changeCDirection() {
        if (mDirection.equals("1")) {
            mIvCRow.setImageResource(R.mipmap.icon_wuxiao_xuanzhong);
            mIvCColumn.setImageResource(R.mipmap.icon_wuxiao_wei_xuanzhong);
        } else {
            mIvCRow.setImageResource(R.mipmap.icon_wuxiao_wei_xuanzhong);
            mIvCColumn.setImageResource(R.mipmap.icon_wuxiao_xuanzhong);
        }
    }

    /**
     * Builds this section's JSON from the state the listeners left behind. For a closed section it
     * returns null without checking any cells. For an open one it writes every key first, then
     * throws if no C cell or no L cell is on.
     */
    public JSONObject getJsonData() throws DoorCardAddressException {
        // A closed section is skipped rather than validated, so empty groups there never raise an
        // exception.
        if (!isOpen) {
            return null;
        }
        try {
            // Example with index 2, column chosen, and only C cell 5 and L cell 1 on: address "3",
            // direction "2", C_5 and L_1 are 1, and the other twelve C keys and nine L keys are 0.
            JSONObject object = new JSONObject();
            object.put("address", mAddress);
            object.put("direction", mDirection);

            // Set when at least one cell of the group is on, and checked only after both loops
            // finish.
            boolean haveC = false;
            boolean haveL = false;
            for (int i = 0; i < mIvC.length; i ++) {
                // Stores the tag itself, an Integer 0 or 1, so these values are JSON numbers,
                // while address and direction are strings.
                object.put("C_" + (i + 1), mIvC[i].getTag());
                if ((int) mIvC[i].getTag() == 1) {
                    haveC = true;
                }
            }
            // Same export for the L group, keyed L_1 to L_10 in cell order.
            for (int i = 0; i < mIvL.length; i ++) {
                object.put("L_" + (i + 1), mIvL[i].getTag());
                if ((int) mIvL[i].getTag() == 1) {
                    haveL = true;
                }
            }
            // C is checked before L, so when both groups are empty the message names the C group.
            // The message carries the section address in both cases.
            if (!haveC) {
                throw new DoorCardAddressException("主板地址:" + mAddress + ", 请设置C信息");
            }
            if (!haveL) {
                throw new DoorCardAddressException("主板地址:" + mAddress + ", 请设置L信息");
            }
            return object;
        } catch (JSONException e) {
            // A JSONException from put is rethrown as DoorCardAddressException carrying the
            // section address, so callers handle a single exception type for every failure.
            throw new DoorCardAddressException("主板地址:" + mAddress + ", JSON格式错误");
        }
    }

}
