package com.obdevex.machineintuition.model;

import java.util.ArrayList;
import java.util.List;

/** One predicted turn of the conversation, as the model returns it, with the turns that may follow it. */
public class PredictedBranch {
    private String id;
    private String label;
    private String intent;
    private String detail;
    private double probability;
    private List<PredictedBranch> children = new ArrayList<>();

    public String getId() { return id; }
    public String getLabel() { return label; }
    public String getIntent() { return intent; }
    public String getDetail() { return detail; }
    public double getProbability() { return probability; }
    public List<PredictedBranch> getChildren() { return children; }

    public void setChildren(List<PredictedBranch> children) {
        this.children = children != null ? children : new ArrayList<>();
    }
}
