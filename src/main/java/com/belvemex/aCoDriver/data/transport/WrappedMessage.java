/*
 * A result wrapping a Content string with a Size; neither constructor sets Code, so it stays 0.
 */
package com.belvemex.aCoDriver.data.transport;

public class WrappedMessage extends OperationResult{
    public String Content;
    public int Size;

    public WrappedMessage() { }

    public WrappedMessage(String content, int size)
    {
        Size = size;
        Content = content;
    }
}
