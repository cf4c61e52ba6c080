/*
 * Declares the contract for a sequence of objects over BaseStream, with most parameters and return
 * types left raw (Stream, Optional, Object). Only the Collector form of collect, map and iterator
 * carry the element type. Conversions to primitive sequences go through the mapTo and flatMapTo
 * methods, which yield IntStream, LongStream or DoubleStream. close and onClose are redeclared,
 * and onClose returns BaseStream rather than Stream, so chaining Stream methods after it needs a
 * cast.
 */
package j$.util.stream;

import j$.util.Optional;
import j$.util.function.BiConsumer;
import j$.util.function.BiFunction;
import j$.util.function.BinaryOperator;
import j$.util.function.Consumer;
import j$.util.function.Function;
import j$.util.function.IntFunction;
import j$.util.function.Predicate;
import j$.util.function.Supplier$VivifiedWrapper;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;
import java.util.Iterator;

public interface Stream<T> extends BaseStream<T, Stream<T>> {
    boolean allMatch(Predicate predicate);

    boolean anyMatch(Predicate predicate);

    @Override
    void close();

    /**
     * Takes a Supplier$VivifiedWrapper and two BiConsumer values and returns an untyped Object.
     */
    Object collect(Supplier$VivifiedWrapper supplier, BiConsumer biConsumer, BiConsumer biConsumer2);

    <R, A> R collect(Collector<? super T, A, R> collector);

    long count();

    Stream distinct();

    Stream filter(Predicate predicate);

    Optional findAny();

    Optional findFirst();

    Stream flatMap(Function function);

    DoubleStream flatMapToDouble(Function function);

    IntStream flatMapToInt(Function function);

    LongStream flatMapToLong(Function function);

    void forEach(Consumer consumer);

    void forEachOrdered(Consumer consumer);

    @Override
    Iterator<T> iterator();

    Stream limit(long maxSize);

    <R> Stream<R> map(Function<? super T, ? extends R> function);

    DoubleStream mapToDouble(ToDoubleFunction toDoubleFunction);

    IntStream mapToInt(ToIntFunction toIntFunction);

    LongStream mapToLong(ToLongFunction toLongFunction);

    Optional max(Comparator comparator);

    Optional min(Comparator comparator);

    boolean noneMatch(Predicate predicate);

    @Override
    BaseStream onClose(Runnable runnable);

    Stream peek(Consumer consumer);

    Optional reduce(BinaryOperator binaryOperator);

    /**
     * The three-argument reduce pairs an identity with a BiFunction and a
     * Supplier$VivifiedWrapper; the overload below pairs it with a Supplier$VivifiedWrapper alone;
     * both return Object.
     */
    Object reduce(Object identity, BiFunction biFunction, Supplier$VivifiedWrapper supplier$VivifiedWrapper);

    Object reduce(Object identity, Supplier$VivifiedWrapper supplier$VivifiedWrapper);

    Stream skip(long n);

    Stream sorted();

    Stream sorted(Comparator comparator);

    Object[] toArray();

    Object[] toArray(IntFunction intFunction);
}
