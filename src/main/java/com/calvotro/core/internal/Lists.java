package com.calvotro.core.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * List helpers used by the core classes.
 */
public final class Lists {
  private Lists() { }

  /** Maps one value to another. */
  public interface Transformer<F, T> {
    T transform(F value);
  }

  public static <E> ArrayList<E> newArrayList() {
    return new ArrayList<E>();
  }

  @SafeVarargs
  public static <E> ArrayList<E> newArrayList(E... elements) {
    ArrayList<E> list = new ArrayList<E>(elements.length);
    Collections.addAll(list, elements);
    return list;
  }

  public static <E> ArrayList<E> newArrayList(Iterable<? extends E> elements) {
    ArrayList<E> list = new ArrayList<E>();
    for (E e : elements) {
      list.add(e);
    }
    return list;
  }

  public static <E> ArrayList<E> newArrayListWithCapacity(int capacity) {
    return new ArrayList<E>(capacity);
  }

  /**
   * A lazy view: each value is transformed as it is iterated, so the result reflects later
   * changes to the source.
   */
  public static <F, T> Iterable<T> transform(final Iterable<F> source, final Transformer<? super F, ? extends T> transformer) {
    return new Iterable<T>() {
      public Iterator<T> iterator() {
        final Iterator<F> it = source.iterator();
        return new Iterator<T>() {
          public boolean hasNext() {
            return it.hasNext();
          }

          public T next() {
            return transformer.transform(it.next());
          }

          public void remove() {
            it.remove();
          }
        };
      }
    };
  }
}
