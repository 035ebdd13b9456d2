package com.sellenia.wamp.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An ordered list of items with a current position. A position of -1 means that no item is
 * current, which is the state of a new or emptied queue. Moving, adding or removing items keeps
 * the position on the item that was current.
 */
public class Queue<T> {

    protected List<T> items = new ArrayList<>();
    protected int position = -1;

    public Queue() {
    }

    /**
     * Appends the items at the end. The position does not change. The DAOs hand over null for
     * no rows, which adds nothing.
     */
    public void add(List<T> newItems) {
        if (newItems != null) {
            items.addAll(newItems);
        }
    }

    /**
     * Inserts the items before the given index. When the current item sits at or after that
     * index, the position moves with it: with position 2, inserting 3 items at 1 gives position 5.
     */
    public void add(List<T> newItems, int index) {
        if (position >= index && position < items.size()) {
            position += newItems.size();
        }

        items.addAll(index, newItems);
    }

    public void clearAll() {
        items.clear();
        position = -1;
    }

    /**
     * Removes every item before the current one, so the current item ends up at position 0. Does
     * nothing when no item is current.
     */
    public void clearHistory() {
        if (position > 0) {
            items.subList(0, position).clear();
            position = 0;
        }
    }

    /**
     * Removes every item after the current one. With no current item that is every item.
     */
    public void clearQueued() {
        if (position + 1 < items.size()) {
            items.subList(position + 1, items.size()).clear();
        }
    }

    /**
     * Returns null for an index outside the queue.
     */
    public T get(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /**
     * With setAsNewPosition the index becomes the position, but only when it holds an item.
     */
    public T get(int index, boolean setAsNewPosition) {
        T item = get(index);

        if (item != null && setAsNewPosition) {
            position = index;
        }

        return item;
    }

    /**
     * Returns a copy, so later changes to the queue do not show in it and the other way round.
     */
    public List<T> getAll() {
        return new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns null when no item is current.
     */
    public T getCurrent() {
        return get(position);
    }

    /**
     * Moves to the next item and returns it. At the end the position stays and null is returned.
     */
    public T getNext() {
        if (position + 1 >= items.size()) {
            return null;
        }

        position++;

        return getCurrent();
    }

    public int getPosition() {
        return position;
    }

    /**
     * Moves to the previous item and returns it. At the start the position stays and null is
     * returned.
     */
    public T getPrevious() {
        if (position <= 0) {
            return null;
        }

        position--;

        return getCurrent();
    }

    public boolean hasNext() {
        return position + 1 < items.size();
    }

    public boolean hasPrevious() {
        return position > 0;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Iterator<T> iterator() {
        return new QueueIterator<T>();
    }

    /**
     * Takes the item at currentIndex out and puts it back at newIndex, counted after the removal:
     * moving 1 to 3 in [A,B,C,D] gives [A,C,D,B]. The position follows the current item.
     */
    public void move(int currentIndex, int newIndex) {
        items.add(newIndex, items.remove(currentIndex));

        if (currentIndex == position) {
            position = newIndex;
        } else if (currentIndex < position && newIndex >= position) {
            position--;
        } else if (currentIndex > position && newIndex <= position) {
            position++;
        }
    }

    /**
     * Returns the item after the current one without moving, or null at the end.
     */
    public T peekNext() {
        return position + 1 < items.size() ? items.get(position + 1) : null;
    }

    /**
     * Items after the removed one move up by one, and so does the position when the removed item
     * came before the current one. Removing the current item makes the following one current.
     */
    public void remove(int index) {
        items.remove(index);

        if (index < position) {
            position--;
        }
    }

    public void removeCurrent() {
        remove(position);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Walks the queue from the first item on, over getCount() items. lastRet is the index of the
     * item last returned by next(), or -1 before the first next() and after a remove().
     * Subclasses that keep items elsewhere override getNext and removeCurrent.
     */
    public class QueueIterator<E> implements Iterator<E> {

        protected int cursor = 0;
        protected int lastRet = -1;

        @Override
        public boolean hasNext() {
            return cursor < Queue.this.getCount();
        }

        @Override
        public E next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            lastRet = cursor;
            cursor++;

            return getNext();
        }

        /**
         * Removes the item last returned by next(); the following item is returned next.
         */
        @Override
        public void remove() {
            if (lastRet < 0) {
                throw new IllegalStateException();
            }

            removeCurrent();

            cursor = lastRet;
            lastRet = -1;
        }

        /**
         * The item at lastRet.
         */
        @SuppressWarnings("unchecked")
        public E getNext() {
            return (E) Queue.this.items.get(lastRet);
        }

        /**
         * Removes the item at lastRet from the queue.
         */
        public void removeCurrent() {
            Queue.this.remove(lastRet);
        }
    }
}
