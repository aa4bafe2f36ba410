/*
 * Static helpers that adapt between plain Java collections, Neo4j resource iterators, TinkerPop
 * closeable iterators and the package's CloseableIterable, plus small map and list builders,
 * single-element lookups and a parser for toString() output. Several helpers that read an Iterable
 * pass it to closeUnchecked afterwards, so a source that is AutoCloseable is released once read;
 * count and size do not. The parser is a pair of mutually recursive methods, toHierarchicalList
 * and toHierarchicalMap, that hand back a ParseResult holding the parsed value and the index of
 * the next unread character. Only toListOfPairs uses instance state, the optional DataMapFactory
 * given to the constructor.
 */
package com.g1.dcg.graph.util;

import com.g1.dcg.stage.DataMapFactory;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.neo4j.graphdb.ResourceIterable;
import org.neo4j.graphdb.ResourceIterator;

public class CollectionUtils {
	public static final String PRIVATE_COLLECTION_UTILS_NAME = "privateCollectionUtils";

	/**
	 * Optional; when null, toListOfPairs builds LinkedHashMaps instead.
	 */
	private DataMapFactory dataMapFactory = null;

	public CollectionUtils() {
	}

	public CollectionUtils(DataMapFactory dataMapFactory) {
		this.dataMapFactory = dataMapFactory;
	}

	public static <V> CloseableIterable<V> emptyCloseableIterable() {
		return CloseableIterable.emptyIterable();
	}

	/**
	 * Returns a live view that forwards every call to the collection, so changes show through both
	 * ways and any duplicates the collection holds are kept and counted by size().
	 */
	public static <V> Set<V> asSet(final Collection<V> collection) {
		return new Set<V>() {
			final Collection<V> c = collection;

			public int size() {
				return c.size();
			}

			public boolean isEmpty() {
				return c.isEmpty();
			}

			public boolean contains(Object o) {
				return c.contains(o);
			}

			public Iterator<V> iterator() {
				return c.iterator();
			}

			public Object[] toArray() {
				return c.toArray();
			}

			public <T> T[] toArray(T[] a) {
				return c.toArray(a);
			}

			public boolean add(V e) {
				return c.add(e);
			}

			public boolean remove(Object o) {
				return c.remove(o);
			}

			public boolean containsAll(Collection<?> c1) {
				return c.containsAll(c1);
			}

			public boolean addAll(Collection<? extends V> c1) {
				return c.addAll(c1);
			}

			public boolean retainAll(Collection<?> c1) {
				return c.retainAll(c1);
			}

			public boolean removeAll(Collection<?> c1) {
				return c.removeAll(c1);
			}

			public void clear() {
				c.clear();
			}

			@Override
			public int hashCode() {
				return c.hashCode();
			}

			@Override
			public boolean equals(Object obj) {
				return c.equals(obj);
			}
		};
	}

	/**
	 * Reads the arguments as alternating keys and values, e.g. newMap("a", 1, "b", 2) gives {a=1,
	 * b=2}; a null or odd-length argument list yields an empty map rather than an error, and a
	 * repeated key keeps its last value.
	 */
	public static Map newMap(Object... objs) {
		Map map = new HashMap();
		if (objs != null && objs.length % 2 == 0)
			for (int i = 0, l = objs.length; i < l; i += 2)
				map.put(objs[i], objs[i + 1]);
		return map;
	}

	/**
	 * Pairs keys[i] with values[i]; if either array is null the map is empty, and differing
	 * lengths throw before anything is put.
	 */
	public static <K, V> Map<K, V> newMap(K[] keys, V[] values) {
		Map<K, V> map = new HashMap<>();
		if (keys != null && values != null) {
			int length = keys.length;
			int valuesLength = values.length;
			if (length != valuesLength)
				throw new IllegalArgumentException("Length of keys (" + length + ") and values (" + valuesLength + ") must match");
			for (int i = 0; i < length; i++)
				map.put(keys[i], values[i]);
		}
		return map;
	}

	/**
	 * Builds a read-only single-entry map on AbstractMap; every entrySet().iterator() call starts
	 * a fresh one-shot iterator, so the map can be read any number of times, while put throws
	 * UnsupportedOperationException as AbstractMap does.
	 */
	public static <K, V> Map<K, V> asMap(final K key, final V value) {
		return new AbstractMap<K, V>() {
			@Override
			public Set<Entry<K, V>> entrySet() {
				return new AbstractSet<Entry<K, V>>() {
					@Override
					public Iterator<Entry<K, V>> iterator() {
						return new Iterator<Entry<K, V>>() {
							boolean read = false;

							@Override
							public boolean hasNext() {
								return !read;
							}

							@Override
							public Entry<K, V> next() {
								if (read)
									throw new NoSuchElementException();
								read = true;
								return new SimpleEntry<>(key, value);
							}
						};
					}

					@Override
					public int size() {
						return 1;
					}
				};
			}
		};
	}

	/**
	 * Counts by walking the whole iterable; it neither closes it nor uses a Collection's size().
	 */
	public static long count(Iterable i) {
		long result = 0;

		for (final Object o : i) {
			result += 1;
		}

		return result;
	}

	/**
	 * Copies every element into a new ArrayList and then closes the source if it is AutoCloseable,
	 * also when iteration throws.
	 */
	public static <V> List<V> toList(final Iterable<V> canBeClosed) {
		List<V> elements = new ArrayList<V>();

		try {
			for (V element : canBeClosed) {
				elements.add(element);
			}
		} finally {
			CollectionUtils.closeUnchecked(canBeClosed);
		}

		return elements;
	}

	/**
	 * Adds each element in order and closes the source in the finally block, so a failing add
	 * still releases it.
	 */
	public static <V> void addAll(Collection<V> addTo, Iterable<V> addFrom) {
		try {
			for (V v : addFrom) {
				addTo.add(v);
			}
		} finally {
			CollectionUtils.closeUnchecked(addFrom);
		}
	}

	/**
	 * Adapts a plain iterator to Neo4j's ResourceIterator; close() only has an effect when the
	 * wrapped iterator is itself AutoCloseable.
	 */
	public static <T> ResourceIterator<T> newResourceIterator(final Iterator<T> iterator) {
		return new ResourceIterator<T>() {
			@Override
			public void close() {
				closeUnchecked(iterator);
			}

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public T next() {
				return iterator.next();
			}

			@Override
			public void remove() {
				iterator.remove();
			}
		};
	}

	/**
	 * If the given instance is an instance of AutoCloseable, close it, converting
	 * any exception that might occur to a RuntimeException
	 *
	 * @param o an instance to attempt to close if it is AutoCloseable
	 */
	public static void closeUnchecked(Object o) {
		if (o instanceof AutoCloseable) {
			try {
				((AutoCloseable) o).close();
			} catch (Exception e) {
				// Checked close failures are wrapped so callers, including finally blocks, need
				// not declare them; a RuntimeException from close is wrapped again as well.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Turns every entry of the input map into a map of its own holding the key
	 * under "Key" and the value under "Value".
	 *
	 * @param input  a map of keys to values
	 * @return a list with one two-entry map per input entry
	 */
	public List<Map> toListOfPairs(Map input) {
		return toListOfPairs(input, "Key", "Value");
	}

	/**
	 * Turns every entry of the input map into a map of its own holding the key
	 * under keyName and the value under valueName. The maps are created by the
	 * dataMapFactory if one is set, otherwise they are LinkedHashMaps.
	 *
	 * @param input  a map of keys to values
	 * @param keyName the key name to give the entries
	 * @param valueName the value name to give the entries
	 * @return a list with one two-entry map per input entry
	 */
	public List<Map> toListOfPairs(Map input, String keyName, String valueName) {
		List<Map> result = new ArrayList<>();

		// The result's order follows the input's keySet order, and each value is looked up again
		// with get.
		for (Object key : input.keySet()) {
			Map map = dataMapFactory == null ? new LinkedHashMap() : dataMapFactory.create();
			map.put(keyName, key);
			map.put(valueName, input.get(key));
			result.add(map);
		}

		return result;
	}

	/**
	 * Parses a string like what comes out of a List's or Map's toString() back into
	 * a hierarchy of Lists and Maps with String objects at the leaves.
	 *
	 * @param deepToString the string to parse
	 * @return the parsed hierarchy, or null if the input is null
	 */
	public static Object toHierarchicalList(String deepToString) {
		// Starts at index 0 and keeps only the value, so anything after the first complete
		// top-level list or map is ignored, e.g. "[a] b" gives [a].
		ParseResult parseResult = deepToString == null ? null : toHierarchicalList(deepToString, 0);
		return parseResult == null ? null : parseResult.o;
	}

	/**
	 * Parses one element from start: leading spaces and tabs are skipped by moving start, a '[' or
	 * '{' seen before any other character opens a list or map, and otherwise the text up to the
	 * next ',' or ']' becomes a String leaf. For "[a, b]" the '[' at 0 opens a list, the leaf "a"
	 * ends at the comma at 2, the required space moves i to 4, the leaf "b" ends at the ']' at 5,
	 * and ParseResult(6, [a, b]) results.
	 */
	private static ParseResult toHierarchicalList(String chars, int start) {
		boolean trimming = true;
		int length = chars.length();
		for (int i = start; i < length; i++) {
			switch (chars.charAt(i)) {
				case '[':
					if (trimming) {
						i++;
						List list = new ArrayList();
						// For "[]" the loop never runs and an empty list results; if the input
						// ends before a ']', charAt throws StringIndexOutOfBoundsException.
						while (chars.charAt(i) != ']') {
							ParseResult parseResult = toHierarchicalList(chars, i);
							i = parseResult.i;
							list.add(parseResult.o);
							// Elements must be separated by exactly ", "; any other character
							// after the comma is rejected.
							if (chars.charAt(i) == ',') {
								if (chars.charAt(i + 1) != ' ')
									throw new IllegalArgumentException("Expected space following comma at position " + (i + 1) + ": " + chars);
								i += 2;
							}
						}
						return new ParseResult(i + 1, list);
					}
				// A '[' or '{' seen after the leaf has started falls through these cases to the
				// whitespace case's break and stays part of the leaf text.
				case '{':
					if (trimming) {
						i++;
						return toHierarchicalMap(chars, i);
					}
				case '\t':
				case ' ':
					// Only leading whitespace is dropped; once trimming is false, spaces stay
					// inside the leaf, as in "a b".
					if (trimming)
						start++;
					break;
				case ',':
				case ']':
					// A leaf ends at the comma or ']' and is returned without consuming it, so the
					// caller can see the delimiter. An empty leaf before the delimiter gives
					// null, and the caller then fails on the null result.
					return i == start ? null : new ParseResult(i, chars.substring(start, i));
				default:
					trimming = false;
					break;
			}
		}
		// With no delimiter left, the rest of the string is the leaf, so a bare top-level "abc"
		// parses to the String "abc".
		return new ParseResult(chars.length(), chars.substring(start));
	}

	/**
	 * Parses key=value pairs from just after the '{' until a '}' ends a value, returning the map
	 * and the index after the '}'. For "{a=1, b=2}" key "a" ends at the '=' at 2, value "1" ends
	 * at the comma at 4, key " b" loses its space to become "b", value "2" ends at the '}' at 9,
	 * and ParseResult(10, {a=1, b=2}) results.
	 */
	private static ParseResult toHierarchicalMap(String chars, int start) {
		Map map = new LinkedHashMap();
		int i = start;
		int length = chars.length();
		boolean endOfMap = false;
		while (!endOfMap) {
			// Each pass reads one pair; start is reset so the key scan begins right after the
			// previous value's delimiter.
			start = i;
			String key = null;
			boolean trimming = true;
			// The loop's i++ also runs after the '=' that sets key, so i leaves pointing at the
			// first value character.
			for (; i < length && key == null; i++) {
				switch (chars.charAt(i)) {
					case '\t':
					case ' ':
						if (trimming)
							start++;
						break;
					case '=':
						key = i == start ? null : chars.substring(start, i);
						break;
					default:
						trimming = false;
						break;
				}
			}
			// An '=' right after the whitespace, or no '=' before the end of the input, leaves key
			// null, so an empty map "{}" is rejected here as well.
			if (key == null)
				throw new IllegalArgumentException("Expected map key at position " + start + ": " + chars);
			// A '[' as the first character of the value begins a list value.
			start = i;
			ParseResult value = null;
			// Values are not trimmed, since trimming is already false after a non-empty key, so
			// "{a= 1}" keeps the value " 1".
			for (; i < length && value == null; i++) {
				switch (chars.charAt(i)) {
					case '[':
						if (i == start) {
							i++;
							List list = new ArrayList();
							while (chars.charAt(i) != ']') {
								ParseResult parseResult = toHierarchicalList(chars, i);
								i = parseResult.i;
								list.add(parseResult.o);
								if (chars.charAt(i) == ',') {
									if (chars.charAt(i + 1) != ' ')
										throw new IllegalArgumentException("Expected space following comma at position " + (i + 1) + ": " + chars);
									i += 2;
								}
							}
							value = new ParseResult(i + 1, list);
							// Steps onto the comma or brace after the ']' so the next key scan starts past it.
							if (chars.charAt(++i) == '}')
								endOfMap = true;
						}
					// A list value falls through to here and only breaks; the loop's i++ then
					// steps past the comma or '}', and the set value ends the loop.
					case '\t':
					case ' ':
						if (trimming)
							start++;
						break;
					case ',':
						// A comma ends the value only when isValueEnd sees another key or the end
						// of the map after it; otherwise it stays part of the value text.
						if (isValueEnd(chars, i))
							value = i == start ? null : new ParseResult(i, chars.substring(start, i));
						break;
					case '}':
						// The '}' ends both the value and the map; an empty value, as in "{a=}",
						// gives null and the error below.
						value = i == start ? null : new ParseResult(i, chars.substring(start, i));
						endOfMap = true;
						break;
					default:
						trimming = false;
						break;
				}
			}
			if (value == null)
				throw new IllegalArgumentException("Expected map value at position " + start + ": " + chars);
			map.put(key, value.o);
		}
		// i is one past the '}' here, because the value loop's i++ runs after the '}' or after the
		// list value's step onto it.
		return new ParseResult(i, map);
	}

	/**
	 * Decides whether the comma at position i ends a map value, i.e. whether it is
	 * followed by the end of the map or by a space and another "key=" part.
	 */
	private static boolean isValueEnd(String chars, int i) {
		i++;
		int length = chars.length();
		if (i == length)
			return false;
		char c = chars.charAt(i);
		if (c == '}')
			return true;
		if (c != ' ')
			return false;
		// After ", " the next character must start a key; a second comma, a space, an '=' or a '}'
		// means the comma belongs to the value.
		if (++i == length)
			return false;
		c = chars.charAt(i);
		// For "{a=x, y, b=z}" the comma after x is followed by " y," and a ',' comes before any
		// '=', so the value continues and becomes "x, y"; the comma after y is followed by " b="
		// and ends it.
		if (c != ',' && c != ' ' && c != '=' && c != '}') {
			while (i < length) {
				switch (chars.charAt(i++)) {
					case ',':
					case '}':
						return false;
					case '=':
						return true;
					default:
						continue;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Copies into a new HashSet, dropping duplicates; the varargs array is not kept.
	 */
	public static <E> Set<E> asMutableSet(E... elements) {
		return new HashSet<>(Arrays.asList(elements));
	}

	/**
	 * Single-element read-only view: each iterator yields the element once and contains works
	 * through that iteration, but size() throws, and so do AbstractSet methods built on it such as
	 * isEmpty, equals and toArray.
	 */
	public static Set<String> asSet(final String element) {
		return new AbstractSet<String>() {
			@Override
			public Iterator<String> iterator() {
				return new Iterator<String>() {
					private boolean done;

					@Override
					public boolean hasNext() {
						return !done;
					}

					@Override
					public String next() {
						if (done)
							throw new NoSuchElementException();
						done = true;
						return element;
					}
				};
			}

			@Override
			public int size() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public static List toSortedHierarchicalList(CloseableIterable input) {
		return toSortedHierarchicalList(input, new ArrayList());
	}

	public static List toSortedHierarchicalList(List input) {
		return toSortedHierarchicalList(input, new ArrayList(input.size()));
	}

	/**
	 * Nested Lists and Maps are rebuilt as sorted copies before the outer list is sorted, so the
	 * comparator sees already-sorted children; the input itself is left as it is.
	 */
	private static List toSortedHierarchicalList(Iterable input, List output) {
		for (Object o : input) {
			if (o instanceof List)
				o = toSortedHierarchicalList((List) o);
			else if (o instanceof Map)
				o = toSortedHierarchicalMap((Map) o);
			output.add(o);
		}
		sortList(output);
		return output;
	}

	/**
	 * Sorts in place with ListComparator.INSTANCE and returns the same list.
	 */
	public static <E> List<E> sortList(List<E> list) {
		Collections.sort(list, ListComparator.INSTANCE);
		return list;
	}

	/**
	 * Keys come out in their natural order from the TreeMap, so they must be mutually Comparable,
	 * and a null key throws NullPointerException.
	 */
	public static Map toSortedHierarchicalMap(Map<String, ?> map) {
		SortedMap output = new TreeMap();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof List)
				value = toSortedHierarchicalList((List) value);
			else if (value instanceof Map)
				value = toSortedHierarchicalMap((Map) value);
			output.put(entry.getKey(), value);
		}
		return output;
	}

	/**
	 * Pulls and discards elements until the deadline passes or the iterator runs out, relying on
	 * next() throwing NoSuchElementException instead of calling hasNext(); a non-positive duration
	 * reads nothing unless the clock moves backwards.
	 */
	public <T> void iterate(Iterator<T> iterator, long milliseconds) {
		long endTime = System.currentTimeMillis() + milliseconds;
		try {
			while (endTime > System.currentTimeMillis())
				iterator.next();
		} catch (NoSuchElementException e) {
			// iterator exhausted before the time ran out
		}
	}

	/**
	 * One-shot iterator that yields result exactly once, even when result is null or itself a
	 * collection.
	 */
	public static Iterator asIterator(final Object result) {
		return new Iterator() {
			boolean atEnd = false;

			@Override
			public boolean hasNext() {
				return !atEnd;
			}

			@Override
			public Object next() {
				if (atEnd)
					throw new NoSuchElementException();
				atEnd = true;
				return result;
			}
		};
	}

	public static int size(Iterable iterable) {
		// Collections answer from size(); other iterables are counted by consuming a new iterator,
		// which is not closed.
		return iterable instanceof Collection ? ((Collection) iterable).size() : size(iterable.iterator());
	}

	public static int size(Iterator iterator) {
		int count = 0;
		while (iterator.hasNext()) {
			iterator.next();
			count++;
		}
		return count;
	}

	/**
	 * Wraps the iterator as a single-use Iterable, so a second iterator() call throws instead of
	 * handing out the spent iterator; a null iterator gives an empty CloseableIterable.
	 */
	public static <V> Iterable<V> asIterable(final Iterator<V> iterator) {
		if (iterator == null)
			return CloseableIterable.emptyIterable();
		return new Iterable<V>() {
			boolean called = false;

			@Override
			public Iterator<V> iterator() {
				if (called)
					throw new IllegalStateException("iterator() cannot be called more than once.");
				called = true;
				return iterator;
			}
		};
	}

	/**
	 * Returns CloseableIterable instances unchanged and sends ResourceIterables to their own
	 * overload; the cast selects that overload at compile time, so this is not a recursive call.
	 */
	public static <V> CloseableIterable<V> asCloseableIterable(final Iterable<V> iterable) {
		if (iterable == null)
			return CloseableIterable.emptyIterable();
		if (iterable instanceof CloseableIterable)
			return (CloseableIterable) iterable;
		if (iterable instanceof ResourceIterable)
			return asCloseableIterable((ResourceIterable) iterable);
		return new CloseableIterable<V>() {
			@Override
			public void close() {
				closeUnchecked(iterable);
			}

			@Override
			public Iterator<V> iterator() {
				return iterable.iterator();
			}

			// Only an empty Collection reports empty; any other iterable reports false even if it
			// has no elements, so callers that skip empty sources keep it.
			@Override
			public boolean isEmpty() {
				return iterable instanceof Collection && ((Collection) iterable).isEmpty();
			}
		};
	}

	/**
	 * The ResourceIterator is opened when the wrapper is built, not on first use, and close()
	 * closes it even if iterator() was never called; the wrapper hands it out once.
	 */
	public static <V> CloseableIterable<V> asCloseableIterable(final ResourceIterable<V> resourceIterable) {
		if (resourceIterable == null)
			return CloseableIterable.emptyIterable();
		return new CloseableIterable<V>() {
			private boolean iteratorCalled = false;
			private ResourceIterator<V> resourceIterator = resourceIterable.iterator();

			@Override
			public void close() {
				resourceIterator.close();
			}

			@Override
			public Iterator<V> iterator() {
				if (iteratorCalled)
					throw new IllegalStateException("iterator() already called on this ResourceIterable");
				iteratorCalled = true;
				return resourceIterator;
			}
		};
	}

	/**
	 * Every iterator() call returns the same iterator, so the result can be traversed only once.
	 */
	public static <T> CloseableIterable<T> asCloseableIterable(final ResourceIterator<T> iterator) {
		return new CloseableIterable<T>() {
			@Override
			public ResourceIterator<T> iterator() {
				return iterator;
			}

			@Override
			public void close() {
				iterator.close();
			}
		};
	}

	/**
	 * Defers the supplier until the first iterator() call, and close() does nothing before that,
	 * so an unused wrapper never builds the underlying iterable.
	 */
	public static <T> CloseableIterable<T> asCloseableIterableFromSupplier(final Supplier<CloseableIterable<T>> closeableIterableSupplier) {
		return new CloseableIterable<T>() {
			private CloseableIterable<T> closeableIterable;

			@Override
			public Iterator<T> iterator() {
				return getCloseableIterable().iterator();
			}

			@Override
			public void close() {
				if (closeableIterable != null)
					getCloseableIterable().close();
			}

			// the supplier is only asked once, on first use
			private CloseableIterable<T> getCloseableIterable() {
				if (closeableIterable == null)
					closeableIterable = closeableIterableSupplier.get();
				return closeableIterable;
			}
		};
	}

	public static <T> CloseableIterable<T> asCloseableIterable(final CloseableIterator<T> closeableIterator) {
		// The cast picks the supplier overload below, so the already-created iterator is only
		// handed back, not re-created.
		return asCloseableIterable((Supplier<CloseableIterator<T>>) () -> closeableIterator);
	}

	/**
	 * Unlike the supplier-of-iterable variant above, close() goes through getCloseableIterator, so
	 * closing before any iteration still calls the supplier once to obtain something to close.
	 */
	public static <T> CloseableIterable<T> asCloseableIterable(final Supplier<CloseableIterator<T>> closeableIteratorSupplier) {
		return new CloseableIterable<T>() {
			private CloseableIterator<T> closeableIterator;

			@Override
			public CloseableIterator<T> iterator() {
				return getCloseableIterator();
			}

			@Override
			public void close() {
				getCloseableIterator().close();
			}

			// the supplier is only asked once, on first use
			private CloseableIterator<T> getCloseableIterator() {
				if (closeableIterator == null)
					closeableIterator = closeableIteratorSupplier.get();
				return closeableIterator;
			}
		};
	}

	/**
	 * Fixed-size list backed by the two values; add and remove throw
	 * UnsupportedOperationException.
	 */
	public static <V> List<V> pairList(V v1, V v2) {
		return Arrays.asList(v1, v2);
	}

	/**
	 * Resizable copy; CompositeIterable depends on this, because its iterator removes each
	 * exhausted iterable.
	 */
	public static <V> List<V> pairListRemovable(V v1, V v2) {
		return new ArrayList<>(Arrays.asList(v1, v2));
	}

	/**
	 * A null element is treated like no element, since getAtMostOneElement returns null for both.
	 */
	public static <E> E getExactlyOneElement(Iterator<E> iterator) {
		E element = getAtMostOneElement(iterator);
		if (element == null)
			throw new NoSuchElementException("No element found");
		return element;
	}

	/**
	 * Reads one element and then peeks once more; when there are more, one element has already
	 * been consumed by the time the exception is thrown.
	 */
	public static <E> E getAtMostOneElement(Iterator<E> iterator) {
		if (!iterator.hasNext())
			return null;
		E element = iterator.next();
		if (iterator.hasNext())
			throw new IllegalArgumentException("Multiple elements found");
		return element;
	}

	public static <E> List<E> asMutatableList(E... e) {
		return new ArrayList<>(Arrays.asList(e));
	}

	/**
	 * Returns the stored set itself, so changes to it reach the map, or an immutable empty set for
	 * a missing key or a key mapped to null.
	 */
	public static <K, V> Set<V> getNonEmptySet(Map<K, Set<V>> MapOfSets, K key) {
		Set<V> set = MapOfSets.get(key);
		return set == null ? Collections.emptySet() : set;
	}

	/**
	 * Returns the first map that holds every given key/value pair.
	 *
	 * @param maps the maps to search
	 * @param objects alternating keys and values
	 * @return the first matching map, or null if none matches
	 */
	public static <K, V> Map<K, V> getMapByKeys(Collection<? extends Map<K, V>> maps, Object... objects) {
		// With no key/value arguments every map matches and the first is returned; an odd count
		// throws ArrayIndexOutOfBoundsException at objects[i + 1] once a map matches all earlier
		// pairs. For getMapByKeys(maps, "id", 7) the first map whose get("id") equals 7 is
		// returned, and a null value also matches a missing key.
		for (Map<K, V> map : maps) {
			boolean soFarSoGood = true;
			int stringsLength = objects.length;
			for (int i = 0; soFarSoGood && i < stringsLength; i += 2) {
				K key = (K) objects[i];
				V value = (V) objects[i + 1];
				soFarSoGood = Objects.equals(map.get(key), value);
			}
			if (soFarSoGood)
				return map;
		}
		return null;
	}

	public static <K, V> V getWithDefault(Map<K, V> map, K key, V defaultValue) {
		// containsKey keeps a key mapped to null apart from a missing key: the stored null is
		// returned, not the default.
		return map.containsKey(key) ? map.get(key) : defaultValue;
	}

	/**
	 * True only for exactly one element equal to name; the iterable is closed afterwards even when
	 * equals throws, and a null first element throws NullPointerException.
	 */
	public static <V> boolean hasOnly(Iterable<V> iterable, V name) {
		try {
			Iterator<V> iterator = iterable.iterator();
			return iterator.hasNext() && iterator.next().equals(name) && !iterator.hasNext();
		} finally {
			closeUnchecked(iterable);
		}
	}

	/**
	 * Consumes up to two elements of the iterator and closes nothing.
	 */
	public static <V> boolean hasOnly(Iterator<V> iterator, V name) {
		return iterator.hasNext() && iterator.next().equals(name) && !iterator.hasNext();
	}

	public static <V> V getSingleOrFail(Iterator<V> iterator) {
		V v = getSingle(iterator);
		if (v == null)
			throw new NoSuchElementException("No element found.");
		return v;
	}

	/**
	 * Same contract as getAtMostOneElement, but extra elements raise IllegalStateException
	 * instead.
	 */
	public static <V> V getSingle(Iterator<V> iterator) {
		if (iterator.hasNext()) {
			V v = iterator.next();
			if (!iterator.hasNext())
				return v;
			throw new IllegalStateException("Multiple elements found.");
		}
		return null;
	}

	/**
	 * Closes the iterable after reading, including when more than one element makes getSingle
	 * throw.
	 */
	public static <V> V getSingle(Iterable<V> iterable) {
		try {
			return getSingle(iterable.iterator());
		} finally {
			closeUnchecked(iterable);
		}
	}

	/**
	 * Joins each element's toString() with ", " inside brackets and trims the trailing separator:
	 * 1 and 2 build "[1, 2, ", cut to "[1, 2", giving "[1, 2]"; an empty iterable gives "[]" and a
	 * null element throws NullPointerException.
	 */
	public static <E> String toString(Iterable<E> elements) {
		StringBuilder sb = new StringBuilder("[");
		for (E e : elements)
			sb.append(e.toString()).append(", ");
		if (sb.length() > 1)
			sb.setLength(sb.length() - 2);
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Parsed value together with the position where parsing stopped.
	 */
	private static class ParseResult {
		/**
		 * Index of the first character not yet consumed: for a leaf the delimiter itself, for a
		 * list or map the character after its closing bracket.
		 */
		final int i;
		final Object o;

		private ParseResult(int i, Object o) {
			this.i = i;
			this.o = o;
		}
	}

} // End of public class CollectionUtils
