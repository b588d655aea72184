/*
 * Hosts a BigList child fragment in its frame and passes node-list filtering through to it.
 * onCreate reads the "S49list" device list from the arguments and starts with the All filter.
 * onCreateView then adds the child once, handing that list on under the same key. filterBigList
 * stores the chosen option, applies it to the child and redraws the child's grid, and updateView
 * reapplies the stored option.
 */
package com.ralronor.s49ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class StatusBigList extends Fragment {

    private SystemStatusBean systemStatusInfo;
    /**
     * Last filter applied, kept so updateView can apply it again; All until filterBigList is first
     * called.
     */
    private NodeListFilterOptions rememberedFilterOption;
    private BigList mSubFragmentBigList;
    private ArrayList<S49device> ms49Network;

    public StatusBigList() {
        // Required empty public constructor
    }
    public static StatusBigList newInstance() {
        StatusBigList fragment = new StatusBigList();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If the bundle lacks the key this stays null, and that null is what the BigList child
            // receives.
            ms49Network = getArguments().getParcelableArrayList("S49list");

        }
        rememberedFilterOption = NodeListFilterOptions.All;

        systemStatusInfo = new SystemStatusBean();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_status_big_list, container, false);
        addBigList();
        return v;
    }

    private void addBigList()
    {
        // Only the first onCreateView adds the child; later view recreations reuse it instead of
        // stacking a second BigList.
        // A recreated fragment gets its child back from the child manager.
        if (mSubFragmentBigList == null)
            mSubFragmentBigList = (BigList) getChildFragmentManager().findFragmentByTag("BigList");
        if (mSubFragmentBigList == null) {
            mSubFragmentBigList = new BigList();
            Bundle args = new Bundle();
            args.putParcelableArrayList("S49list", ms49Network);
            mSubFragmentBigList.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.framestatusbiglist, mSubFragmentBigList, "BigList")
                    .commit();
        }
    }

    public void filterBigList(NodeListFilterOptions nodelistfilter)
    {
        // Stored before the null check, so even when the call throws, the new option is still used
        // by the next updateView.
        rememberedFilterOption=nodelistfilter;
        if (mSubFragmentBigList != null)
            mSubFragmentBigList.filterBigList(nodelistfilter);
        else
            throw new RuntimeException("Null BigList Fragment in filterBigList");
        // Redraws only after the filter is set, so the grid shows the filtered list.
        mSubFragmentBigList.updateGrid();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }




    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void updateView()
    {
        // For example, after filterBigList(X), each updateView filters with X again; before any
        // call it filters with All.
        filterBigList(rememberedFilterOption);
    }
}
