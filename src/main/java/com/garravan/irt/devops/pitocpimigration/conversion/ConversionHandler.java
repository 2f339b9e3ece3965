/*
 * Links handlers into a singly linked chain. process runs a handler's handle on one branch, then
 * passes each returned branch depth-first to the next handler, and every handler writes into the
 * same result graph.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import java.util.List;

/**
 * A link of the conversion chain. Each handler adds its elements to the result and hands every
 * branch it returns to the next handler, so the chain walks the scenario branch by branch.
 */
public abstract class ConversionHandler extends ConversionHandlerOperations {

    protected ConversionHandler nextHandler;

    /**
     * Appends the handler and returns it, so a chain is built as a.withNext(b).withNext(c).
     */
    public ConversionHandler withNext(ConversionHandler nextHandler) {
        // Returns the appended handler, not this, so each withNext call extends the tail of the
        // chain.
        this.nextHandler = nextHandler;
        return nextHandler;
    }

    public abstract List<ConversionInputData> handle(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData);

    public void process(MainProcessConversionResult result, ConversionInputData conversionInputData) {
        // The next handler runs once per branch: if handle returns two branches, the next
        // handler's handle runs twice. A null list fails the loop whenever a next handler exists.
        List<ConversionInputData> branches = handle(result, conversionInputData);
        if (nextHandler != null) {
            for (ConversionInputData branch : branches) {
                nextHandler.process(result, branch);
            }
        }
    }
}
