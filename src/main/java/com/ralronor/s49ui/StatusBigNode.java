package com.ralronor.s49ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StatusBigNode#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StatusBigNode extends Fragment {
    private SystemStatusBean systemStatusInfo;
    private BigNode mSubFragmentBigNode;
    private ArrayList<S49device> ms49network;
    private int ms49DeviceSel;

    public StatusBigNode() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @return A new instance of fragment StatusBigNode.
     */
    public static StatusBigNode newInstance(String param1, String param2) {
        // Sets no arguments, so the caller must supply "S49list" and "S49deviceSelected" through
        // setArguments.
        StatusBigNode fragment = new StatusBigNode();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ms49network = getArguments().getParcelableArrayList("S49list");
            // getInt yields 0 when the key is absent, so a missing selection picks the first
            // device rather than none.
            ms49DeviceSel = getArguments().getInt("S49deviceSelected");
        }

        systemStatusInfo = new SystemStatusBean();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_status_big_node, container, false);
        addBigNode();
        return v;
    }

    private void addBigNode()
    {
        // Only the first onCreateView adds the child; recreated views reuse the existing BigNode.
        // A recreated fragment gets its child back from the child manager.
        if (mSubFragmentBigNode == null)
            mSubFragmentBigNode = (BigNode) getChildFragmentManager().findFragmentByTag("BigNode");
        if (mSubFragmentBigNode == null) {
            mSubFragmentBigNode = new BigNode();
            // -1 means no selection: the child gets a null device and ms49network is not read. Any
            // other value must be a valid index into ms49network.
            S49device mS49device = (ms49DeviceSel == -1 ? null : ms49network.get(ms49DeviceSel));
            Bundle args = new Bundle();
            args.putParcelable("S49device",mS49device);
            mSubFragmentBigNode.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.framestatusbignode, mSubFragmentBigNode,"BigNode")
                    .commit();
        }
    }

    /**
     * updateView, updateViewLED and setGraphBackground all throw if onCreateView has not yet
     * created the child.
     */
    public void updateView(S49device d)
    {
        if (mSubFragmentBigNode != null)
            mSubFragmentBigNode.updateBigNode(d);
        else
            throw new RuntimeException("Null BigNode Fragment in updateView");
    }
    public void updateViewLED(S49device d)
    {
        if (mSubFragmentBigNode != null)
            mSubFragmentBigNode.updateBigNodeLED(d);
        else
            throw new RuntimeException("Null BigNode Fragment in updateViewLED");
    }
    public void setGraphBackground(boolean toGraphing) {
        if (mSubFragmentBigNode != null)
            mSubFragmentBigNode.setGraphBackground(toGraphing);
        else
            throw new RuntimeException("Null BigNode Fragment in setGraphBackground");
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }
}
