package com.jalvedex.potp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/** A list that holds its items weakly: get(i) gives null once the item is collected. */
public class WeakArrayList<T> {
  private final ArrayList<WeakReference<T>> items;

  public WeakArrayList(int capacity) {
    items = new ArrayList<WeakReference<T>>(capacity);
  }

  public synchronized void add(T item) {
    items.add(new WeakReference<T>(item));
  }

  public synchronized T get(int i) {
    return items.get(i).get();
  }

  public synchronized int size() {
    return items.size();
  }

  /** Removes the first entry holding this very item. */
  public synchronized void remove(T item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).get() == item) {
        items.remove(i);
        return;
      }
    }
  }

  public synchronized void clear() {
    items.clear();
  }
}
