package com.g1.dcg.graph.util;

/**
 * Static helpers that grow primitive and String arrays one slot at a time and map boxed values to
 * small type codes. Every append or growing set allocates a new array, so callers must keep the
 * returned reference.
 */
public class PrimitiveUtils {

	// Succinct names for used literal constants
	private static final int BOOLEAN_TYPE = 0;
	/**
	 * The codes run 0 to 8 and are what getTypeId returns; renumbering them changes the ids that
	 * callers see.
	 */
	private static final int BYTE_TYPE = 1;
	private static final int SHORT_TYPE = 2;
	private static final int INTEGER_TYPE = 3;
	private static final int LONG_TYPE = 4;
	private static final int FLOAT_TYPE = 5;
	private static final int DOUBLE_TYPE = 6;
	private static final int CHARACTER_TYPE = 7;
	private static final int STRING_TYPE = 8;
	
	//-----------------------------BOOLEAN---------------------------------------------------------------------------------------------------
	
	/**
	 * Returns a boolean array with value appended to the end of the given array
	 */
	public static boolean[] append(final boolean[] array, final boolean value) {
		// A null array counts as empty, so appending to null gives a one-element array.
		int index = (array == null ? 0 : array.length);
		return extend(array, index, value);
	}
	
	/**
	 * Returns a boolean array with the original contents except index which has value just like 'set' in the java.util.List interface
	 * 
	 * If the given array is null or the size is not large enough it will automagically be expanded to index,value..
	 * 
	 * If the index is less than 0 an IndexOutOfBoundsException will be thrown
	 */
	public static boolean[] set(final boolean[] array, final int index, final boolean value) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Index was less than 0: "+index);
		}
		// Using -1 for a null array makes every index of zero or more take the growing path, so
		// array is never dereferenced when it is null.
		int length = (array == null ? -1 : array.length);
		// An index equal to the length grows the array by exactly one, like append. A larger index
		// leaves the gap filled with default values, e.g. set(new int[]{7}, 3, 9) gives {7, 0, 0,
		// 9}.
		if (index >= length) {
			return extend(array, index, value);
		} else {
			// Writes in place and returns the same array, so every other holder of that array sees
			// the change.
			array[index] = value;
			return array;
		}
	}
	
	/**
	 * The new array always has length index+1. Callers pass an index of at least the current
	 * length, so the copy always fits and the value lands in the last slot. An index of
	 * Integer.MAX_VALUE overflows index+1 and the allocation throws NegativeArraySizeException.
	 */
	private static boolean[] extend(final boolean[] array, final int index, final boolean value) {
		final boolean[] result = new boolean[index+1];
		if (array != null) {
			System.arraycopy(array, 0, result, 0, array.length);
		}
		result[result.length-1] = value;
		return result;		
	}
	
	//-----------------------------BYTE------------------------------------------------------------------------------------------------------
	
	/**
	 * Returns a byte array with value appended to the end of the given array
	 */
	public static byte[] append(final byte[] array, final byte value) {
		// Same growth rule as the boolean version: a null array is treated as empty.
		int index = (array == null ? 0 : array.length);
		return extend(array, index, value);
	}
	
	/**
	 * Returns a byte array with the original contents except index which has value just like 'set' in the java.util.List interface
	 * 
	 * If the given array is null or the size is not large enough it will automagically be expanded to index,value..
	 * 
	 * If the index is less than 0 an IndexOutOfBoundsException will be thrown
	 */
	public static byte[] set(final byte[] array, final int index, final byte value) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Index was less than 0: "+index);
		}
		// -1 for null forces the growing path, exactly as in the boolean version.
		int length = (array == null ? -1 : array.length);
		if (index >= length) {
			return extend(array, index, value);
		} else {
			array[index] = value;
			return array;
		}
	}

	/**
	 * Produces index+1 elements; any gap between the old length and index stays zero.
	 */
	private static byte[] extend(final byte[] array, final int index, final byte value) {
		final byte[] result = new byte[index+1];
		if (array != null) {
			System.arraycopy(array, 0, result, 0, array.length);
		}
		result[result.length-1] = value;
		return result;		
	}
	
	//-----------------------------SHORT--------------------------------------------------------------------------------------
	
	/**
	 * Returns a short array with value appended to the end of the given array
	 */
	public static short[] append(final short[] array, final short value) {
		int index = (array == null ? 0 : array.length);
		return extend(array, index, value);
	}
	
	/**
	 * Returns a short array with the original contents except index which has value just like 'set' in the java.util.List interface
	 * 
	 * If the given array is null or the size is not large enough it will automagically be expanded to index,value..
	 * 
	 * If the index is less than 0 an IndexOutOfBoundsException will be thrown
	 */
	public static short[] set(final short[] array, final int index, final short value) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Index was less than 0: "+index);
		}
		int length = (array == null ? -1 : array.length);
		if (index >= length) {
			return extend(array, index, value);
		} else {
			array[index] = value;
			return array;
		}
	}

	private static short[] extend(final short[] array, final int index, final short value) {
		final short[] result = new short[index+1];
		if (array != null) {
			System.arraycopy(array, 0, result, 0, array.length);
		}
		result[result.length-1] = value;
		return result;		
	}
	
	//--------------------------------INT---------------------------------------------------------------------------------------
	
	/**
	 * Returns an int array with value appended to the end of the given array
	 */
	public static int[] append(final int[] array, final int value) {
		// Each append copies the whole array, so building an array of n elements this way costs
		// O(n squared).
		int index = (array == null ? 0 : array.length);
		return extend(array, index, value);
	}
	
	/**
	 * Returns an int array with the original contents except index which has value just like 'set' in the java.util.List interface
	 * 
	 * If the given array is null or the size is not large enough it will automagically be expanded to index,value..
	 * 
	 * If the index is less than 0 an IndexOutOfBoundsException will be thrown
	 */
	public static int[] set(final int[] array, final int index, final int value) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Index was less than 0: "+index);
		}
		// -1 for null forces the growing path, exactly as in the boolean version.
		int length = (array == null ? -1 : array.length);
		if (index >= length) {
			return extend(array, index, value);
		} else {
			array[index] = value;
			return array;
		}
	}
	
	/**
	 * Produces index+1 elements; any gap between the old length and index stays zero.
	 */
	private static int[] extend(final int[] array, final int index, final int value) {
		final int[] result = new int[index+1];
		if (array != null) {
			System.arraycopy(array, 0, result, 0, array.length);
		}
		result[result.length-1] = value;
		return result;		
	}
	
	//----------------------------------LONG----------------------------------------------------------------------------------------
	
	/**
	 * Returns a long array with value appended to the end of the given array
	 */
	public static long[] append(final long[] array, final long value) {
		int index = (array == null ? 0 : array.length);
		return extend(array, index, value);
	}
	
	/**
	 * Returns a long array with the original contents except index which has value just like 'set' in the java.util.List interface
	 * 
	 * If the given array is null or the size is not large enough it will automagically be expanded to index,value..
	 * 
	 * If the index is less than 0 an IndexOutOfBoundsException will be thrown
	 */
	public static long[] set(final long[] array, final int index, final long value) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Index was less than 0: "+index);
		}
		int length = (array == null ? -1 : array.length);
		if (index >= length) {
			return extend(array, index, value);
		} else {
			array[index] = value;
			return array;
		}
	}
	
	private static long[] extend(final long[] array, final int index, final long value) {
		final long[] result = new long[index+1];
		if (array != null) {
			System.arraycopy(array, 0, result, 0, array.length);
		}
		result[result.length-1] = value;
		return result;		
	}
	
	//-------------------------------FLOAT-------------------------------------------------------------------------------------------
	
	/**
	 * Returns a float array with value appended to the end of the given array
	 */
	public static float[] append(final float[] array, final float value) {
		int index = (array == null ? 0 : array.length);
		return extend(array, index, value);
	}
	
	/**
	 * Returns a float array with the original contents except index which has value just like 'set' in the java.util.List interface
	 * 
	 * If the given array is null or the size is not large enough it will automagically be expanded to index,value..
	 * 
	 * If the index is less than 0 an IndexOutOfBoundsException will be thrown
	 */
	public static float[] set(final float[] array, final int index, final float value) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Index was less than 0: "+index);
		}
		int length = (array == null ? -1 : array.length);
		if (index >= length) {
			return extend(array, index, value);
		} else {
			array[index] = value;
			return array;
		}
	}
	
	private static float[] extend(final float[] array, final int index, final float value) {
		final float[] result = new float[index+1];
		if (array != null) {
			System.arraycopy(array, 0, result, 0, array.length);
		}
		result[result.length-1] = value;
		return result;		
	}
	
	//---------------------------------DOUBLE-----------------------------------------------------------------------------------------------------
	
	/**
	 * Returns a double array with value appended to the end of the given array
	 */
	public static double[] append(final double[] array, final double value) {
		int index = (array == null ? 0 : array.length);
		return extend(array, index, value);
	}
	
	/**
	 * Returns a double array with the original contents except index which has value just like 'set' in the java.util.List interface
	 * 
	 * If the given array is null or the size is not large enough it will automagically be expanded to index,value..
	 * 
	 * If the index is less than 0 an IndexOutOfBoundsException will be thrown
	 */
	public static double[] set(final double[] array, final int index, final double value) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Index was less than 0: "+index);
		}
		int length = (array == null ? -1 : array.length);
		if (index >= length) {
			return extend(array, index, value);
		} else {
			array[index] = value;
			return array;
		}
	}
	
	private static double[] extend(final double[] array, final int index, final double value) {
		final double[] result = new double[index+1];
		if (array != null) {
			System.arraycopy(array, 0, result, 0, array.length);
		}
		result[result.length-1] = value;
		return result;		
	}

	//-----------------------------------------char---------------------------------------------------------------------------------------------
	
	/**
	 * Returns a char array with value appended to the end of the given array
	 */
	public static char[] append(final char[] array, final char value) {
		int index = (array == null ? 0 : array.length);
		return extend(array, index, value);
	}
	
	/**
	 * Returns a char array with the original contents except index which has value just like 'set' in the java.util.List interface
	 * 
	 * If the given array is null or the size is not large enough it will automagically be expanded to index,value..
	 * 
	 * If the index is less than 0 an IndexOutOfBoundsException will be thrown
	 */
	public static char[] set(final char[] array, final int index, final char value) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Index was less than 0: "+index);
		}
		int length = (array == null ? -1 : array.length);
		if (index >= length) {
			return extend(array, index, value);
		} else {
			array[index] = value;
			return array;
		}
	}
		
	/**
	 * Here the value is written at index rather than at the last slot, which is the same position
	 * because the length is index+1.
	 */
	private static char[] extend(final char[] array, final int index, final char value) {
		final char[] result = new char[index+1];
		if (array != null) {
			System.arraycopy(array, 0, result, 0, array.length);
		}
		result[index] = value;
		return result;		
	}

	//-----------------------------------------String---------------------------------------------------------------------------------------------
	
	/**
	 * Returns a String array with value appended to the end of the given array
	 */
	public static String[] append(final String[] array, final String value) {
		int index = (array == null ? 0 : array.length);
		return extend(array, index, value);
	}
	
	/**
	 * Returns a String array with the original contents except index which has value just like 'set' in the java.util.List interface
	 * 
	 * If the given array is null or the size is not large enough it will automagically be expanded to index,value..
	 * 
	 * If the index is less than 0 an IndexOutOfBoundsException will be thrown
	 */
	public static String[] set(final String[] array, final int index, final String value) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Index was less than 0: "+index);
		}
		int length = (array == null ? -1 : array.length);
		if (index >= length) {
			return extend(array, index, value);
		} else {
			array[index] = value;
			return array;
		}
	}
		
	private static String[] extend(final String[] array, final int index, final String value) {
		// Gap slots between the old length and index stay null.
		final String[] result = new String[index+1];
		if (array != null) {
			System.arraycopy(array, 0, result, 0, array.length);
		}
		result[index] = value;
		return result;		
	}

	/**
	 * Maps a boxed value to its type code. A null argument matches no instanceof test and then
	 * fails with NullPointerException when the message is built, not with
	 * IllegalArgumentException.
	 */
	public static int getTypeId(Object object) {
		if (object instanceof String) {
			return STRING_TYPE;
		} else if (object instanceof Integer) {
			return INTEGER_TYPE;
		} else if (object instanceof Double) {
			return DOUBLE_TYPE;
		} else if (object instanceof Long) {
			return LONG_TYPE;
		} else if (object instanceof Float) {
			return FLOAT_TYPE;
		} else if (object instanceof Short) {
			return SHORT_TYPE;
		} else if (object instanceof Byte) {
			return BYTE_TYPE;
		} else if (object instanceof Boolean) {
			return BOOLEAN_TYPE;
		} else if (object instanceof Character) {
			return CHARACTER_TYPE;
		}
		throw new IllegalArgumentException("Unsupported type: "
				+ object.getClass().getName());
	}
	
	/**
	 * Null becomes 0. Any non-Integer value is parsed from its string form, so a Long such as 5
	 * converts but a Double such as 5.0 throws NumberFormatException.
	 */
	public static Integer integerValue(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Integer) {
			return (Integer) value;
		}
		return Integer.valueOf(String.valueOf(value));
	}
	/**
	 * Null becomes 0. Other values are parsed from their string form, so "12" works and 1.5 throws
	 * NumberFormatException.
	 */
	public static Long longValue(Object value) {
		if (value == null) {
			return 0l;
		}
		if (value instanceof Long) {
			return (Long) value;
		}
		return Long.valueOf(String.valueOf(value));
	}
	
}
