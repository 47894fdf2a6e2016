package com.dorteren.cn31360.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.R;
import com.dorteren.cn31360.model.NormalPushList;
import com.dorteren.cn31360.sql.PushDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Messages tab: the signed-in user's stored push messages, newest first, reloaded whenever the tab
 * shows.
 */
public class XinFragment extends Fragment {

    ListView listView1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.xin_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView1 = (ListView) getView().findViewById(R.id.listview);
        View viewEmpty = Global.getEmptyView(getActivity(), "目前没有消息");
        ((ViewGroup) listView1.getParent()).addView(viewEmpty);
        listView1.setEmptyView(viewEmpty);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden())
            loadData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            loadData();
    }

    private void loadData() {
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        try {
            for (NormalPushList push : PushDAO.getPushData()) {
                Map<String, String> row = new HashMap<String, String>();
                row.put("title", push.getcTitle());
                row.put("content", push.getcContent());
                row.put("date", push.getdDate());
                data.add(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        listView1.setAdapter(new SimpleAdapter(getActivity(), data, R.layout.msg_item,
                new String[] { "title", "content", "date" },
                new int[] { R.id.textViewMsgTitle, R.id.textViewMsgContent, R.id.textViewMsgDate }));
    }
}
