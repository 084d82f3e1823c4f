package com.cybevik.event;

import com.cybevik.model.Pair;

import java.util.List;

/**
 * Changes to the recommended pairs (push type 10): pairs to add and user ids to drop.
 */
public class PairUpdateEvent {
    public Pair[] newPairs;
    public List<String> removedIds;
}
