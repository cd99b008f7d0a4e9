/*
 * Lists membership cards that can be bought at the chosen club and opens a card's page when it is
 * tapped. Cards depend on the school list. A refresh with no cached schools first loads them,
 * selects the first one and then loads its cards. Tapping the club selector shows a popup of
 * schools, loading them first if needed. Every request uses TAG, so choosing another club cancels
 * the running request before a fresh refresh starts. The schools, cards and selectedIndex fields
 * are shared by the callbacks, the adapters and the popup.
 */
package com.caldetec.android.sportshappy.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.caldetec.android.sportshappy.BaseActivity;
import com.caldetec.android.sportshappy.R;
import com.caldetec.android.sportshappy.entry.VipCardsBean;
import com.caldetec.android.sportshappy.entry.VipSchoolsBean;
import com.caldetec.android.sportshappy.ui.XRecyclerAdapter;
import com.caldetec.android.sportshappy.ui.XRecyclerView;
import com.caldetec.android.sportshappy.ui.XSwipeRefreshLayout;
import com.caldetec.android.sportshappy.utils.ApiClient;
import com.caldetec.android.sportshappy.utils.EmptyViewUtils;
import com.caldetec.android.sportshappy.utils.PopupUtils;
import com.caldetec.android.sportshappy.utils.SessionUtils;
import com.caldetec.android.sportshappy.utils.ViewHolder;
import com.caldetec.android.sportshappy.utils.ViewHolderUtils;

import common.ResourceUtils;
import common.WebUtils;

import java.util.ArrayList;
import java.util.List;

public class VipCardsBuyFragment extends LazyLoadFragment {


    private static final String TAG = "VipCardsBuyFragment";
    /**
     * Stores the ButterKnife binding of the fragment's view so onDestroyView can release it.
     */
    Unbinder unbinder;
    @BindView(R.id.vip_cards_buy_tab_recyclerView)
    XRecyclerView recyclerView;
    @BindView(R.id.vip_cards_buy_tab_selectClubLayout)
    LinearLayout clubSelectLayout;
    @BindView(R.id.vip_cards_buy_tab_clubNameView)
    TextView clubNameView;
    @BindView(R.id.vip_cards_buy_tab_refreshLayout)
    XSwipeRefreshLayout refreshLayout;
    private XRecyclerAdapter<XViewHolder> adapter;
    /**
     * Filled only by loadSchools and never cleared anywhere else. Once it is non-empty, both
     * showClubPicker and loadCards skip reloading it.
     */
    private List<VipSchoolsBean.DataBean.ClassBean> schools = new ArrayList<>();
    /**
     * The card list that the adapter reads. Each successful card request replaces it in place.
     */
    private List<VipCardsBean.DataBean.NoPurchasedataBean> cards = new ArrayList<>();
    /**
     * Stays -1 until selectClub runs. loadCards indexes schools with it, so a club must already be
     * selected before a card request is built.
     */
    private int selectedIndex = -1;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vip_cards_buy_tab, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void initData() {
        setupViews();
        recyclerView.startRefresh();
    }

    private void setupViews() {
        recyclerView.setRefreshLayout(refreshLayout);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.init();
        // Besides loadSchools, this listener is the only caller of loadCards, so every card load
        // starts from a refresh.
        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCards();
            }
        });

        clubSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClubPicker();
            }
        });

        adapter = new XRecyclerAdapter<XViewHolder>(getActivity()) {
            // Created once per adapter from the fragment's context and reused for every holder.
            LayoutInflater inflater = LayoutInflater.from(VipCardsBuyFragment.this.getContext());

            @Override
            public XViewHolder createHolder(ViewGroup parent, int viewType) {
                return new XViewHolder(inflater.inflate(R.layout.item_vip_card_buy, parent, false));
            }

            @Override
            public void bindHolder(XViewHolder holder, int position) {
                final VipCardsBean.DataBean.NoPurchasedataBean card = cards.get(position);
                holder.categoryView.setText(card.getName());
                holder.typeView.setText(card.getType());
                holder.moneyView.setText(card.getMoney());
                holder.descView.setText(card.getDisc());
                // Starts from a default icon. The type is then tested against the marker strings
                // in order and the first match wins; for example, a type containing both the first
                // and the second marker gets the first icon. A type with no marker keeps the
                // default. Icons are looked up by resource name.
                int imageRes = R.drawable.icon_card_ck;
                if (card.getType().contains("期")) {
                    imageRes = ResourceUtils.getDrawableId(VipCardsBuyFragment.this.getContext(), "icon_card_qxk");
                } else if (card.getType().contains("次")) {
                    imageRes = ResourceUtils.getDrawableId(VipCardsBuyFragment.this.getContext(), "icon_card_ck");
                } else if (card.getType().contains("通")) {
                    imageRes = ResourceUtils.getDrawableId(VipCardsBuyFragment.this.getContext(), "icon_card_tk");
                } else if (card.getType().contains("储")) {
                    imageRes = ResourceUtils.getDrawableId(VipCardsBuyFragment.this.getContext(), "icon_card_czk");
                } else if (card.getType().contains("综合")) {
                    imageRes = ResourceUtils.getDrawableId(VipCardsBuyFragment.this.getContext(), "icon_card_zhk");
                }

                holder.vipCardBg.setBackgroundResource(imageRes);
                // The listener is set again on every bind, so a recycled holder opens the URL of
                // the card it currently shows.
                holder.vipCardBg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebUtils.open(VipCardsBuyFragment.this.getActivity(), card.getUrl());
                    }
                });
            }


            @Override
            public int getItemCount() {
                return cards.size();
            }
        };
        recyclerView.setAdapter(adapter.getAdapter());
    }


    private void showClubPicker() {
        // With no cached schools, loadSchools(true) shows a loading dialog and calls this method
        // again on success. By then schools is non-empty, so the popup branch runs.
        if (schools.size() == 0) {
            loadSchools(true);
        } else {

            View layout = LayoutInflater.from(getContext()).inflate(R.layout.statistics_campus_list,
                    clubSelectLayout, false);
            final PopupWindow popupWindow = new PopupWindow(getActivity());
            // The popup's width matches the club selector, and its height wraps the list.
            PopupUtils.setup(popupWindow, layout, clubSelectLayout.getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            ListView listView = layout.findViewById(R.id.statistics_campusListView);
            listView.setAdapter(new BaseAdapter() {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                @Override
                public int getCount() {
                    return schools.size();
                }

                @Override
                public Object getItem(int position) {
                    return schools.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view;
                    // Reuses the row view when one is supplied and inflates a new row otherwise.
                    // The name text view is found through the helper holder attached to the view.
                    if (convertView != null) {
                        view = convertView;
                    } else {
                        view = inflater.inflate(R.layout.item_campus, parent, false);
                    }

                    ViewHolder holder = ViewHolderUtils.getHolder(view);
                    TextView textView = (TextView) holder.findView(view, R.id.item_campus_campusView);
                    textView.setText(schools.get(position).getName());
                    return view;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // After a pick, the popup closes and the index and label are updated. Every
                    // pending TAG request is cancelled so that an earlier club's cards cannot
                    // arrive afterwards, and a refresh loads the new club's cards.
                    popupWindow.dismiss();
                    selectClub(position);
                    recyclerView.stopRefresh();
                    ApiClient.cancel(VipCardsBuyFragment.this.getContext(), TAG);
                    recyclerView.startRefresh();
                }
            });
            popupWindow.showAsDropDown(clubSelectLayout);
        }
    }


    private void loadCards() {
        // With no schools yet, the request goes to loadSchools(false). That call selects index 0
        // and calls this method again, which then takes the request branch.
        if (schools.size() == 0) {
            loadSchools(false);
        } else {
            // The card request sends uid and the scid of the school at selectedIndex as parallel
            // key and value arrays.
            ApiClient.request(getContext(), 1,
                    "https://www.club-service.example/clientapi/postpayvipcard.php", TAG,
                    VipCardsBean.class, new String[]{"uid", "scid"}, new String[]{SessionUtils.getUid(getContext()), schools.get(selectedIndex).getScid()}, new ApiClient.JsonCallback<VipCardsBean>() {
                        @Override
                        public void onStart() {
                            recyclerView.beginLoading();
                        }

                        @Override
                        public void onSuccess(VipCardsBean object) {
                            if (object.isOK()) {
                                // Clearing and adding keeps the list instance the adapter reads.
                                cards.clear();
                                cards.addAll(object.getData().getNoPurchasedata());
                                adapter.getAdapter().notifyDataSetChanged();
                            } else {
                                ((BaseActivity) getActivity()).showMessage(object.getMsg().getText());
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            ((BaseActivity) getActivity()).showMessage("获取购卡列表失败，请检查网络后重试");
                        }

                        @Override
                        public void onFinish() {
                            // This runs after both success and failure. The empty view appears
                            // when no cards are held, including after a failed first load.
                            recyclerView.stopRefresh();
                            if (cards.size() == 0) {
                                EmptyViewUtils.showEmptyView(recyclerView, getActivity());
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
    }

    /**
     * With showDialog true (called from the picker), a loading dialog is shown and the picker
     * reopens on success. With false (called from the refresh path), the first school is selected
     * and its cards are loaded. Either way, a successful empty result stops the refresh and shows
     * the empty view.
     */
    private void loadSchools(final boolean showDialog) {
        ApiClient.request(getContext(), 1, "https://www.club-service.example/clientapi/postvipcardschool.php", TAG, VipSchoolsBean.class, new String[]{"uid"},
                new String[]{SessionUtils.getUid(getContext())}, new ApiClient.JsonCallback<VipSchoolsBean>() {
                    Dialog progressDialog = null;

                    @Override
                    public void onStart() {
                        if (showDialog) {
                            progressDialog = ((BaseActivity) getActivity()).showLoadingDialog(TAG);
                        }
                    }

                    @Override
                    public void onSuccess(VipSchoolsBean object) {
                        if (object.isOK()) {
                            schools.clear();
                            schools.addAll(object.getData().getClassX());
                            // If the server returns no schools, neither the picker nor a card
                            // request is started, because both need at least one school.
                            if (schools.size() == 0) {
                                recyclerView.stopRefresh();
                                EmptyViewUtils.showEmptyView(recyclerView, getActivity());
                            } else if (showDialog) {
                                showClubPicker();
                            } else {
                                // Selecting index 0 before loadCards guarantees that selectedIndex
                                // is valid for the scid lookup.
                                selectClub(0);
                                loadCards();
                            }
                        } else {
                            ((BaseActivity) getActivity()).showMessage(object.getMsg().getText());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // The refresh has to be stopped here because loadCards, whose onFinish
                        // would otherwise stop it, is never reached.
                        recyclerView.stopRefresh();
                        ((BaseActivity) getActivity()).showMessage("获取校区列表失败，请检查网络后重试");
                    }

                    @Override
                    public void onFinish() {
                        // A progress dialog exists only when showDialog is true, so the dismiss
                        // call is guarded by the same flag.
                        if (showDialog) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Stores the index and shows that school's name on the selector. The callers only pass 0 on a
     * non-empty list or a position taken from the popup list.
     */
    private void selectClub(int index) {
        selectedIndex = index;
        clubNameView.setText(schools.get(selectedIndex).getName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view bindings. The call to super also clears the initialized flag, so the
        // next view runs initData again.
        unbinder.unbind();
    }

    /**
     * Holds one card row. Its fields are bound with ButterKnife from the item view when the holder
     * is constructed.
     */
    class XViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.vip_card_bg)
        LinearLayout vipCardBg;
        @BindView(R.id.vip_card_typeView)
        TextView typeView;
        @BindView(R.id.vip_card_categoryView)
        TextView categoryView;
        @BindView(R.id.vip_card_moneyView)
        TextView moneyView;
        @BindView(R.id.vip_card_descView)
        TextView descView;

        public XViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

}
