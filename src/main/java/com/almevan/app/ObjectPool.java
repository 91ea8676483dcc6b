/*
 * A fixed-capacity stack of reusable objects. push adds to the top unless the pool is full, pop
 * removes the most recently added element, and the same reference cannot be pushed twice while it
 * is pooled.
 */
package com.almevan.app;

import java.io.Serializable;

/** 通用对象池。用数组实现，LIFO 栈特性（后进先出）。 */
public final class ObjectPool {

    /**
     * 对象存储数组。注意：这里的类型是 Serializable，不是 Object[]。
     * 运行时存的实际还是 Object[]，下面 pop/push 里会做强制转换。
     */
    public Serializable elements;

    /** 当前池中对象数量。也是栈顶索引的管理者。 */
    public int size;

    /**
     * 创建指定容量的对象池。
     */
    public ObjectPool(int maxSize) {
        // An empty array could never hold anything, so zero or negative capacities are rejected up
        // front.
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        elements = new Object[maxSize];
    }

    public ObjectPool() {}

    /**
     * 从池中取出一个对象（栈顶元素）。
     * 如果池为空，返回 null。
     * 取出时将对应位置设置为 null，帮助 GC 回收。
     */
    public Object pop() {
        if (size > 0) {
            final int lastIndex = --size;
            final Object[] pool = (Object[]) elements;

            final Object element = pool[lastIndex];
            pool[lastIndex] = null; // 帮助 GC
            return element;
        }
        return null;
    }

    /**
     * 将一个对象放回池中（压栈）。
     * 如果池已满（size == 数组长度），该对象被丢弃。
     */
    public void push(final Object element) {
        final Object[] pool = (Object[]) elements;

        // 检查是否已经在池中（通过 == 比较）
        for (int i = 0; i < size; i++) {
            // The duplicate check compares references over every pooled slot, so each push costs
            // time proportional to size.
            if (pool[i] == element) {
                throw new IllegalStateException("Already in the pool!");
            }
        }

        // Example: with capacity 2 already holding A and B, pushing C leaves size at 2 and C is
        // not stored.
        if (size < pool.length) {
            pool[size++] = element;
        }
    }
}
