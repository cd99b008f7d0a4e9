/*
 * Binds one row of the sign-in roster. It reuses or inflates item_sign and caches its children in
 * a ViewHolder kept in the view's tag. It fills the name, avatar, state text and checkbox from the
 * row's map. The checkbox writes the selection back into the map and notifies an optional
 * SignActivity.SelectionListener, and for some types a tap on a signed row opens
 * CommentStuActivity.
 */
package com.caldetec.android.sportshappy.utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldetec.android.sportshappy.CommentStuActivity;
import com.caldetec.android.sportshappy.R;
import com.caldetec.android.sportshappy.SignActivity;

import java.util.List;
import java.util.Map;

public class ViewHolderUtils {

    public static ViewHolder getHolder(View view) {
        // The view's tag holds the holder, so callers must not store anything else in it.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            view.setTag(holder);
        }
        return holder;
    }

    public static View getItemView(Context context, View convertView, List<Map<String, Object>> list, int position, int type) {
        return getCheckableItemView(context, convertView, list, position, type, null);
    }

    public static View getCheckableItemView(final Context context, View convertView, List<Map<String, Object>> list,
                                            int position, int type, final SignActivity.SelectionListener listener) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_sign, null);
        }
        ViewHolder holder = getHolder(view);
        ImageView avatarView = (ImageView) holder.findView(view, R.id.item_sign_avatarView);
        TextView nameView = (TextView) holder.findView(view, R.id.item_sign_nameView);
        TextView stateView = (TextView) holder.findView(view, R.id.item_sign_stateView);
        TextView commentView = (TextView) holder.findView(view, R.id.item_sign_commentView);
        CheckBox checkBox = (CheckBox) holder.findView(view, R.id.item_sign_checkBox);

        // Keys read with toString (name, avatar, isSign, select, and isComment, id and courseID on
        // the comment path) must be present. The flag keys may be missing, since String.valueOf
        // turns a missing value into "null", which parses as false.
        final Map<String, Object> item = list.get(position);
        nameView.setText(item.get("name").toString());
        AvatarLoader.loadAvatar(context, avatarView, item.get("avatar").toString());

        // parseBoolean is true only for "true" in any case, so both a Boolean true and the string
        // "TRUE" count as signed.
        boolean signed = Boolean.parseBoolean(item.get("isSign").toString());
        String state = signed ? "已签到" : "未签到";
        String[] flags = {"isAskForLeave", "isAbsence", "try", "noClassRemain"};
        String[] flagTexts = {"请假", "缺勤", "试听", "课时不足"};
        // Each set flag appends its label, e.g. unsigned with isAskForLeave and try set gives "未签到
        // 请假 试听".
        for (int i = 0; i < flags.length; i++) {
            if (Boolean.parseBoolean(String.valueOf(item.get(flags[i])))) {
                state += " " + flagTexts[i];
            }
        }
        stateView.setText(state);

        // The listener is removed before setChecked, so binding a recycled row does not fire the
        // previous row's listener and write into the previous map.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(Boolean.parseBoolean(item.get("select").toString()));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.put("select", isChecked);
                if (listener != null) {
                    listener.onSelectionChanged();
                }
            }
        });
        // The listener is notified on every bind, even when no selection changed.
        if (listener != null) {
            listener.onSelectionChanged();
        }

        // Only types 5 and 32 offer comments, and only for rows that are signed.
        if ((type == 5 || type == 32) && signed) {
            commentView.setVisibility(View.VISIBLE);
            commentView.setText(Boolean.parseBoolean(item.get("isComment").toString()) ? "已点评" : "点评");
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CommentStuActivity.class);
                    intent.putExtra("studentID", item.get("id").toString());
                    intent.putExtra("courseID", item.get("courseID").toString());
                    context.startActivity(intent);
                }
            });
        } else {
            commentView.setVisibility(View.GONE);
            // setOnClickListener makes a view clickable even for a null listener, so clickable is
            // reset to stop a recycled row from taking taps.
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        return view;
    }
}
