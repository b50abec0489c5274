/*
 * Builds a form of pick-from-list fields inside this LinearLayout. setData adds one field for the
 * process list and one per page of the bean; each field is a label plus a clickable TextView whose
 * tag is its key. Tapping a field opens an AlertDialog listing the names of the process entries or
 * of the matching page's children. Picking one writes the name into the field and stores the
 * picked bean in formMap under that tag, so getFormMap returns null for every field not yet
 * chosen. setData must run before any tap, because onClick reads mData and formMap.
 */
package com.alvara.jiahemachine.activity.process.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.bean.PartnerProcessBean;
import com.alvara.jiahemachine.bean.ProcessDataBean;
import com.alvara.jiahemachine.bean.ProcessPageBean;
import com.alvara.jiahemachine.common.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessMaterialContentView extends LinearLayout implements View.OnClickListener {
    private Context mContext;
    private PartnerProcessBean mData;
    /**
     * Keys are the field tags from addItem; values are the picked ProcessDataBean or
     * ProcessPageBean, or null until a choice is made.
     */
    private Map<String, Object> formMap;

    public ProcessMaterialContentView(Context context) {
        super(context);
        mContext = context;
    }

    public void setData(PartnerProcessBean data) {
        mData = data;
        // Each call starts a fresh map, so selections made before a later setData call are not
        // carried over.
        formMap = new HashMap<>();

        addItem("工序", "process_data", true);

        for (ProcessPageBean page : data.getPages()) {
            // The tag ends with the page id, which onClick splits back out, e.g. id 7 gives
            // "process_page_7". The field is marked required only when is_require equals 1.
            addItem(page.getName(), "process_page_" + page.getId(), page.getIs_require() == 1);
        }
    }

    /**
     * A required field gets " *" appended to its label and the orange-red label colour. The label's
     * text size and margin go through DensityUtil.px2dip, the picker box's height and margin through
     * DensityUtil.dip2px.
     */
    private void addItem(String labelStr, String tag, boolean require) {
        TextView label = new TextView(getContext());
        if (require) {
            label.setText(String.format("%s *", labelStr));
            label.setTextColor(Color.parseColor("#ff5722"));
        } else {
            label.setText(labelStr);
            label.setTextColor(Color.parseColor("#23292e"));
        }
        label.setTextSize(DensityUtil.px2dip(getContext(), 22));
        LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = DensityUtil.px2dip(getContext(), 22);
        addView(label, labelParams);

        TextView input = new TextView(getContext());
        input.setTag(tag);
        // Registering the tag with null puts every field's key in the map before the user picks
        // anything.
        formMap.put(tag, null);
        input.setOnClickListener(this);

        input.setHint(String.format("请选择%s", labelStr));
        input.setTextSize(22);
        input.setGravity(Gravity.CENTER_VERTICAL);
        // This text colour lasts only until a choice is made; the dialog callback switches it to
        // the normal label colour.
        input.setTextColor(Color.parseColor("#FF0000"));
        input.setBackgroundResource(R.drawable.shape_input_border);
        input.setPadding(22, 0, 22, 0);

        LayoutParams inputParams = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getContext(), 56));
        inputParams.topMargin = DensityUtil.dip2px(getContext(), 20);
        addView(input, inputParams);
    }

    @Override
    public void onClick(View view) {
        List<Object> options = new ArrayList<>();
        String tag = (String) view.getTag();

        String[] dialogStrs;
        // The one process field is matched by its fixed tag; every other tag is treated as a page
        // field.
        if (tag.equals("process_data")) {
            List<ProcessDataBean> processData = mData.getProcess();

            dialogStrs = new String[processData.size()];

            for (int i = 0; i < processData.size(); i += 1) {
                dialogStrs[i] = processData.get(i).getName();
                // options is filled in the same order as dialogStrs, so the index the dialog
                // reports selects both the shown name and the stored bean.
                options.add(processData.get(i));
            }
        } else {
            List<ProcessPageBean> pages = mData.getPages();
            String[] split = tag.split("_");
            // Takes the text after the last underscore, e.g. "process_page_12" gives "12".
            String id = split[split.length - 1];
            ProcessPageBean target = null;
            for (ProcessPageBean page : pages) {
                // The page id is compared as a string because the id was recovered from the tag
                // text.
                if (String.valueOf(page.getId()).equals(id)) {
                    target = page;
                    break;
                }
            }
            List<ProcessPageBean> children = target.getChildren();
            dialogStrs = new String[children.size()];

            for (int i = 0; i < children.size(); i += 1) {
                dialogStrs[i] = children.get(i).getName();
                options.add(children.get(i));
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // i is the position of the tapped row, which indexes both dialogStrs and options.
        builder.setItems(dialogStrs, (dialogInterface, i) -> {
            TextView input = (TextView) view;
            input.setText(dialogStrs[i]);
            input.setTextColor(Color.parseColor("#23292e"));
            formMap.put(tag, options.get(i));
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    public Map<String, Object> getFormMap() {
        return formMap;
    }
}
