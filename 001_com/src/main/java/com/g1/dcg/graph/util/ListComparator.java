/*
 * Orders arbitrary values, including nested lists, for sorting. Any list sorts after any non-list.
 * Two lists are compared element by element through recursive calls, so nesting of any depth is
 * handled. Non-list values of the same class that are Comparable use their natural order, while
 * other values fall back to nulls first and then a comparison of their String.valueOf text.
 */
package com.g1.dcg.graph.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ListComparator
    implements Comparator<Object>
{
    /**
     * Stateless shared instance, and the private constructor keeps it the only one.
     */
    public static final ListComparator INSTANCE = new ListComparator();

    private ListComparator() {}

    @Override
    public int compare(Object o1, Object o2)
    {
        if ( o1 instanceof List )
        {
            if ( o2 instanceof List )
            {
                Iterator<?> iterator = ( (List)o2 ).iterator();
                for ( Object e1 : (List)o1 )
                {
                    if ( iterator.hasNext() )
                    {
                        Object e2 = iterator.next();
                        int result = compare(e1, e2); //recursive call
                        if ( result!=0 )
                        {
                            return result;
                        }
                    }
                    else
                    {
                        // o1 still has elements after an equal prefix, so it sorts after o2. For
                        // example, [1,2] against [1] returns 1.
                        return 1;
                    }
                }
                // Equal so far: a longer o2 makes the shorter o1 sort first, e.g. [1] < [1,2].
                return iterator.hasNext() ? -1 : 0;
            }
            else
            {
                return 1;
            }
        }
        else
        {
            if ( o2 instanceof List )
            {
                return -1;
            }
            else
            {
                if ( o1 instanceof Comparable && o2 instanceof Comparable )
                {
                    // The two assignability checks hold together only when both objects have
                    // exactly the same class. So an Integer against a Long, such as 1 against 1L,
                    // throws below.
                    if (
                        o1.getClass().isAssignableFrom( o2.getClass() ) &&
                        o2.getClass().isAssignableFrom( o1.getClass() ) )
                    {
                        return ((Comparable<Object>)o1).compareTo(o2);
                    }
                    throw new IllegalArgumentException(
                        "Cannot compare objects of type " +
                        o1.getClass() +
                        " and " +
                        o2.getClass()
                    );
                }
                else
                {
                    // null is never an instance of Comparable, so a null compared with any
                    // non-list lands here and sorts first.
                    if ( o1==null )
                    {
                        if ( o2==null )
                        {
                            return 0;
                        }
                        else
                        {
                            return -1;
                        }
                    }
                    else
                    {
                        if ( o2==null )
                        {
                            return 1;
                        }
                        else //just fall back to comparable string representations
                        {
                            // Reached for two non-null values of which at least one is not
                            // Comparable. For example, objects whose text is "a" and "b" compare
                            // as -1.
                            return String.valueOf(o1).compareTo(String.valueOf(o2));
                        }
                    }
                }
            }

        }
    }
}
