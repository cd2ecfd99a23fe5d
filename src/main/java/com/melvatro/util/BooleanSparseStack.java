/*
 * Stack of booleans that stores runs of false compactly: each int slot stands for one pushed true
 * and counts the falses pushed on it. The constructor pushes a base true that pop never removes,
 * so isEmpty means only that base remains. After push(true), push(false), push(false), pops return
 * false, false, true.
 */
package com.melvatro.util;

import java.util.Arrays;

public class BooleanSparseStack {
    private  int[] stack;
    private int top;

    public BooleanSparseStack(int SIZE) {
        stack = new int[SIZE];
        push(true);
    }

    public final void push(boolean b) {
    	if (b) {
    		if (top == stack.length) {
                extendStack();
            }
    		stack[top++] = 0;
    	} else {
    		stack[top - 1]++;
    	}
    }

    public final boolean pop() {
        // Once top reaches 127, pop and peek return false without changing the stack.
        if (top > 1 && top < 127) {
        	if (stack[top - 1] > 0) {
                stack[top - 1]--;
                return false;
        	} else {
                top--;
                return true;
        	}
        } else {
        	return false;
        }
    }

    public final boolean peek() {
        if (top > 1 && top < 127) {
            return stack[top - 1] <= 0;
        } else {
        	return false;
        }
    }

    public boolean isEmpty() {
        return top < 2;
    }

    public boolean isFull() {
    	return top > 127;
    }

	private void extendStack() {
		stack = Arrays.copyOf(stack, stack.length + stack.length / 2 + 1);
	}

}
