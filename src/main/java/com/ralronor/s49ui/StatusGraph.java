package com.ralronor.s49ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StatusGraph#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StatusGraph extends Fragment {
    /**
     * Null until onCreateView runs addGraph; the forwarding methods below differ in how they treat
     * that.
     */
    private Graph mSubFragmentGraph;

    public StatusGraph() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @return A new instance of fragment StatusGraph.
     */
    public static StatusGraph newInstance(String param1, String param2) {
        StatusGraph fragment = new StatusGraph();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_status_graph, container, false);
        addGraph();
        return v;

    }


    private void addGraph()
    {
        // Adds the child once; a recreated view keeps the same Graph.
        // A recreated fragment gets its child back from the child manager.
        if (mSubFragmentGraph == null)
            mSubFragmentGraph = (Graph) getChildFragmentManager().findFragmentByTag("Graph");
        if (mSubFragmentGraph == null) {
            mSubFragmentGraph = new Graph();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.framestatusgraph, mSubFragmentGraph,"Graph")
                    .commit();
        }
    }

    /**
     * Does nothing while the child is absent, so lines added before the view exists are dropped.
     */
    public void addGraphLine(int modBusAddress, String userTag)
    {
        if (mSubFragmentGraph != null)
            mSubFragmentGraph.addGraphLine(modBusAddress,userTag);
    }

    /**
     * Likewise ignored while the child is absent.
     */
    public void removeGraphLine(int modBusAddress, String userTag)
    {
        if (mSubFragmentGraph != null)
            mSubFragmentGraph.removeGraphLine(modBusAddress,userTag);
    }

    /**
     * Requires the child; called before onCreateView it throws NullPointerException.
     */
    public boolean isUnitGraphing(int modBusAddress) {
        return mSubFragmentGraph.isUnitGraphing(modBusAddress);
    }


    /**
     * trimGraphData and rePaintGraph likewise require onCreateView to have run.
     */
    public void trimGraphData() {
        mSubFragmentGraph.trimGraphData();
    }

    public void rePaintGraph() {
        mSubFragmentGraph.rePaintGraph();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Unlike addGraphLine, a missing child here throws instead of being ignored.
     */
    public void updateGraphPoint(int modBusAddress,float currentTemp) {
        if (mSubFragmentGraph != null)
            mSubFragmentGraph.updateGraphPoint(modBusAddress,currentTemp);
        else
            throw new RuntimeException("Null StatusGraph Fragment in updateGraphPoint");
    }

}
