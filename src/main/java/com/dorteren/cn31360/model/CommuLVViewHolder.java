/*
 * Plain holder for the views of one message row: send time, user name, content, picture, voice and
 * icon images, and the picture and voice wrapper layouts.
 */
package com.dorteren.cn31360.model;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommuLVViewHolder {
    public TextView tvSendTime;
    public TextView tvUserName;
    public TextView tvContent;
    public ImageView iv_picture;
    public ImageView iv_voice;
    public ImageView icon;

    public LinearLayout commu_picWrapper;
    public LinearLayout commu_voiceWrapper;

}
