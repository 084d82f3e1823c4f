// Stand-in for the video SDK's observable: tells its observers of each change.
package com.duanqu.qupai.utils;

import java.util.ArrayList;
import java.util.List;

public class Observable {
    private final List<Observer> observers = new ArrayList<>();

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void notifyObservers(Object data) {
        for (Observer observer : new ArrayList<>(observers)) observer.update(this, data);
    }
}
