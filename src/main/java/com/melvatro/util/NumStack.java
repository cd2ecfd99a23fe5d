/*
 * Growable LIFO stack of ints whose pop and peek return Integer.MIN_VALUE when empty, so that
 * value can't be told apart from a pushed Integer.MIN_VALUE.
 */
package com.melvatro.util;

import java.util.Arrays;

public class NumStack {
    private  int[] stack;
    private int top;
    
    public NumStack(int SIZE) {
        stack = new int[SIZE];
    }

    public void push(int i) {
        if (top == stack.length) {
            extendStack();
        }
        stack[top++] = i;
    }

    public int pop() {
        if(!isEmpty()) {
            return stack[--top];
        } else {
        	return Integer.MIN_VALUE;  // empty stack marker
        }
    }


    public int peek() {
        if(!isEmpty()) {
            return stack[top - 1];
        } else {
        	return Integer.MIN_VALUE;  // empty stack marker
        }
    }

    public boolean isEmpty() {
        return top == 0;
    }
    
	private void extendStack() {
		// Grows by half plus one, so even size 0 works: capacity 0 becomes 1, then 2, then 4.
		stack = Arrays.copyOf(stack, stack.length + stack.length / 2 + 1);
	}

}
