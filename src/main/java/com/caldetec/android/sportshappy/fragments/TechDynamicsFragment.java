/*
 * Shows a paged list of tech news items that can be pulled in both directions. The items are
 * fetched from a remote endpoint and drawn by an anonymous adapter over newsList. initData, called
 * by the lazy-load base, binds the list, attaches the listeners and puts the list into its
 * refreshing state. Pulling down reloads page 1 and replaces the list, while pulling up appends
 * the page held in pageNo. Each accepted response is merged into newsList, re-sorted by the
 * natural order of TechNews and pushed to the adapter, and tapping an item clears its new mark and
 * opens its URL in DynamicActivity.
 */
package com.caldetec.android.sportshappy.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.caldetec.android.sportshappy.DynamicActivity;
import com.caldetec.android.sportshappy.R;
import com.caldetec.android.sportshappy.entry.ResponseTechNews;
import com.caldetec.android.sportshappy.entry.TechNews;
import com.caldetec.android.sportshappy.utils.SessionUtils;
import com.caldetec.android.sportshappy.utils.ApiClient;
import com.caldetec.android.sportshappy.utils.AvatarLoader;
import com.caldetec.android.sportshappy.utils.EmptyViewUtils;
import com.caldetec.android.sportshappy.utils.ToastUtils;
import com.caldetec.android.sportshappy.utils.ViewHolder;
import com.caldetec.android.sportshappy.utils.ViewHolderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import common.LogUtils;

@SuppressLint("InflateParams")
public class TechDynamicsFragment extends LazyLoadFragment {
    private static final String TAG = "TechDynamicsFragment";

    /**
     * Inflated in onCreateView; initListView reads views from it, so initData must run after
     * onCreateView.
     */
    private View rootView;
    private PullToRefreshListView listView;
    private BaseAdapter adapter;
    /**
     * The one backing list shared by the adapter, the click listener and loadNews; every change
     * must be followed by notifyDataSetChanged.
     */
    private List<TechNews> newsList = new ArrayList<>();
    /**
     * The next page a pull-up loads. A successful refresh sets it to 2 and each successful pull-up
     * adds one, so a refresh followed by two pull-ups requests pages 1, 2 and 3. A pull-up before
     * any successful refresh requests page 0.
     */
    private int pageNo = 0;
    private int pageSize = 15;

    @Override
    public void initData() {
        // Order matters: initListView assigns listView, which setListeners and startRefreshing
        // both use, and the refresh listener is attached before the list enters its refreshing
        // state.
        initListView();
        setListeners();
        startRefreshing();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.clubclass, container, false);
        return rootView;
    }

    private void startRefreshing() {
        listView.setRefreshing(true);
    }

    private void initListView() {
        listView = rootView.findViewById(R.id.clubclass_listView);
        // BOTH enables the pull-down gesture (reload) and the pull-up gesture (next page), which
        // map to the two callbacks in setListeners.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = inflater.inflate(R.layout.item_tech_news,null);
                }
                // The holder caches the child lookups for each row view, so recycled convertViews
                // skip repeated view searches.
                ViewHolder holder = ViewHolderUtils.getHolder(view);
                ImageView iconView = (ImageView) holder.findView(view, R.id.item_tech_news_img);
                TextView timeView = (TextView) holder.findView(view, R.id.item_tech_news_dateView);
                TextView titleView = (TextView) holder.findView(view, R.id.item_tech_news_title);
                View newTipView = holder.findView(view, R.id.item_tech_news_mark);
                View topTipView = holder.findView(view, R.id.item_tech_news_up);

                final TechNews aNews = newsList.get(position);
                AvatarLoader.loadAvatar(getActivity(),iconView,aNews.getIcon());
                timeView.setText(aNews.getTime());
                titleView.setText(aNews.getTitle());
                // Visibility is set in both branches because a recycled row keeps the state of the
                // item it last showed.
                if(aNews.isMarkAsNew()){
                    newTipView.setVisibility(View.VISIBLE);
                } else {
                    newTipView.setVisibility(View.GONE);
                }
                if(aNews.is_top()){
                    topTipView.setVisibility(View.VISIBLE);
                } else {
                    topTipView.setVisibility(View.GONE);
                }
                return view;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getCount() {
                return newsList.size();
            }
        };

        listView.setAdapter(adapter);
    }

    private void setListeners() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadNews(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadNews(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item positions count the pull-to-refresh header row, so position 1 is the first
                // entry of newsList.
                int index = position - 1;
                TechNews news = newsList.get(index);
                // Clearing the flag and then calling notifyDataSetChanged hides this row's new
                // badge when the list is redrawn.
                news.setMarkAsNew(false);
                Intent intent = new Intent(getActivity(), DynamicActivity.class);
                intent.putExtra("URL", news.getUrl());
                startActivity(intent);
                adapter.notifyDataSetChanged();
            }
        });

        // Shown in place of the list while the adapter count is zero.
        listView.setEmptyView(EmptyViewUtils.create(getActivity(),listView, R.drawable.icon_no_dynamic,"暂无教务通知哟"));

    }

    private void loadNews(final boolean refresh) {
        // A refresh always asks for page 1, and a pull-up asks for pageNo.
        int page = refresh ? 1 : pageNo;
        ApiClient.post(getActivity(), "https://www.clubapp.example/clientapi/getTechNews.php", TAG, new String[]{"uid", "pageNo", "pageSize"},
                new String[]{SessionUtils.getUid(getActivity()), String.valueOf(page), String.valueOf(pageSize)}, new ApiClient.HttpCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(String s) {
                        ResponseTechNews response = new Gson().fromJson(s,ResponseTechNews.class);
                        LogUtils.debug(TAG,""+response);
                        // pageNo moves only on success, so a failed or rejected page is requested
                        // again on the next pull-up.
                        if(response.getMsg().isSuccess()){
                            if(refresh){
                                // Clearing inside the success branch keeps the old items on screen
                                // if the refresh fails.
                                newsList.clear();
                                pageNo=2;
                            } else {
                                pageNo+=1;
                            }
                            TechNews[] technews = response.getData();
                            newsList.addAll(Arrays.asList(technews));
                            LogUtils.debug(TAG,""+newsList);
                            // The whole list is re-sorted after appending, so items from a new
                            // page can land between older ones rather than at the end.
                            sortNews();
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.show(getActivity(),response.getMsg().getText());
                        }
                    }

                    @Override
                    public void onFailure(String s) {
                        ToastUtils.show(getActivity(),"获取教务动态失败，请重试");
                    }

                    @Override
                    public void onFinish() {
                        // Runs after success and failure alike, and ends the refresh indicator for
                        // either gesture.
                        listView.onRefreshComplete();
                    }
                });
    }

    private void sortNews() {
        // Requires TechNews to implement Comparable; the order is whatever its compareTo defines.
        Collections.sort(newsList);
        LogUtils.debug(TAG,""+newsList.toString());
    }
}
