package com.g1.dcg.graph.util;

import com.g1.dcg.graph.GraphException;

/**
 * An exception util class with methods to add exceptions and get to and throw GraphExceptions.
 * 
 *
 */
public class ExceptionUtil {
    /**
     * Helper method to collect {@link RuntimeException} For ex, consider
     * <pre>
     * RuntimeException primaryRuntimeException = null;
     * try {
     *   ...(1)
     * } catch (RuntimeException re1) {
     *    primaryRuntimeException = re1;
     * } finally {
     *    try {
     *      ...(2)
     *    } catch(RuntimeException re2) {
     *        primaryRuntimeException = ExceptionUtil.addRuntimeException(primaryRuntimeException, re2);
     *    }
     * }
     * throwNonNull(primaryRuntimeException);
     * </pre>
     *
     * @param primaryRuntimeException the primary runtime exception
     * @param candidateRuntimeException the exception attached to the primary if it is not null
     * @return a {@link RuntimeException} that will be the primary exception
     */
    public static RuntimeException addRuntimeException(RuntimeException primaryRuntimeException,
                                                       RuntimeException candidateRuntimeException) {
        if (primaryRuntimeException == null) {
            // When the primary is null, the candidate becomes the primary even if it is null
            // itself.
            primaryRuntimeException = candidateRuntimeException;
        } else {
            // Later exceptions are attached to the first one as suppressed, so the first failure
            // stays the one that is thrown.
            primaryRuntimeException.addSuppressed(candidateRuntimeException);
        }
        return primaryRuntimeException;
    }

    /**
     * Helper method to collect {@link Exception} For ex, consider
     * <pre>
     * GraphException primaryGraphException = null;
     * try {
     *   ...(1)
     * } catch (Exception e1) {
     *    primaryGraphException = ExceptionUtil.toGraphException(e1);
     * } finally {
     *    try {
     *      ...(2)
     *    } catch(Exception e2) {
     *       primaryGraphException = ExceptionUtil.addGraphException(primaryGraphException, e2);
     *    }
     * }
     * throwNonNull(primaryGraphException);
     * </pre>
     *
     * @param primaryGraphException the primary graph exception
     * @param candidateGraphException the exception attached to the primary if it is not null
     * @return a {@link GraphException} that will be the primary exception
     */
    public static GraphException addGraphException(GraphException primaryGraphException,
                                                   Exception candidateGraphException) {
        // The candidate is converted before it is attached, so suppressed entries are
        // GraphExceptions too.
        GraphException gEx = ExceptionUtil.toGraphException(candidateGraphException);
        if (primaryGraphException == null) {
            primaryGraphException = gEx;
        } else {
            primaryGraphException.addSuppressed(gEx);
        }
        return primaryGraphException;
    }

    /**
     * Helper method to convert an {@link Exception} instance to a {@link GraphException}
     *
     * @param e the {@link Exception} to convert
     * @return a {@link GraphException}
     */
    public static GraphException toGraphException(Exception e) {
        // An existing GraphException is returned as is, so it is not wrapped twice.
        return e instanceof GraphException ? (GraphException) e : new GraphException(e);
    }

    /**
     * Throw primaryRuntimeException if not null
     *
     * @param primaryRuntimeException the exception to throw
     */
    public static void throwNonNull(RuntimeException primaryRuntimeException) {
        if (primaryRuntimeException != null) {
            throw primaryRuntimeException;
        }
    }

    /**
     * Throw primaryGraphException if not null
     *
     * @param primaryGraphException the exception to throw
     */
    public static void throwNonNull(GraphException primaryGraphException) {
        if (primaryGraphException != null) {
            throw primaryGraphException;
        }
    }

    /**
     * Ensures that the given throwable has a non-blank message
     * @param e a Throwable
     *
     * @return error message pulled from the Throwable that is non-blank
     */
    public static String getMessage(Throwable e) {
        String msg = e.getMessage();

        // Falls back to the class name, so a message that is null or blank still gives readable
        // text.
        if (com.g1.cdq.util.StringUtil.isBlank(msg)) {
            msg = e.getClass().getSimpleName();
        }

        return msg;
    }
}
