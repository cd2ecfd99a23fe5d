/*
 * Growable LIFO stack of values cut to a byte on push, so push(200) pops as -56. Pop and peek on
 * an empty stack return Integer.MIN_VALUE, which no stored byte can equal.
 */
package com.melvatro.util;

import java.util.Arrays;

public class ByteStack {
    private  byte[] stack;
    private int top;

    public ByteStack(int SIZE) {
        stack = new byte[SIZE];
    }

    public void push(int i) {
        if (top == stack.length) {
            extendStack();
        }
        stack[top++] = (byte)i;
    }

    public int pop() {
        if(!isEmpty()) {
            return stack[--top];
        } else {
            return Integer.MIN_VALUE;
        }
    }


    public int peek() {
        if(!isEmpty()) {
            return stack[top - 1];
        } else {
        	return Integer.MIN_VALUE;
        }
    }

    public boolean isEmpty() {
        return top == 0;
    }
    
	private void extendStack() {
		stack = Arrays.copyOf(stack, stack.length + stack.length / 2 + 1);
	}

}
