/*
 * Declares the contract for a sequence of int values over BaseStream with Integer elements:
 * operations that return IntStream chain, while the others end in an int, long, boolean, array,
 * optional or statistics object. Several predicate- and mapping-style parameters are typed as
 * Supplier$VivifiedWrapper or IntConsumer$VivifiedWrapper rather than int-specific functional
 * types, so callers must pass those wrapper types.
 */
package j$.util.stream;

import j$.util.IntSummaryStatistics;
import j$.util.OptionalDouble;
import j$.util.OptionalInt;
import j$.util.PrimitiveIterator$OfInt;
import j$.util.Spliterator$OfInt;

public interface IntStream extends j$.util.stream.BaseStream<Integer, IntStream> {
    boolean allMatch$1(j$.util.function.Supplier$VivifiedWrapper supplier);

    boolean anyMatch$1(j$.util.function.Supplier$VivifiedWrapper supplier);

    DoubleStream asDoubleStream();

    LongStream asLongStream();

    OptionalDouble average();

    Stream boxed();

    /**
     * Takes a Supplier, an ObjIntConsumer and a BiConsumer, and returns an untyped Object, so
     * callers cast the result themselves.
     */
    Object collect(j$.util.function.Supplier supplier, j$.util.function.ObjIntConsumer objIntConsumer, j$.util.function.BiConsumer biConsumer);

    long count();

    IntStream distinct();

    IntStream filter(j$.util.function.Supplier$VivifiedWrapper supplier);

    OptionalInt findAny();

    OptionalInt findFirst();

    IntStream flatMap(j$.util.function.IntFunction intFunction);

    void forEach(j$.util.function.IntConsumer intConsumer);

    void forEachOrdered(j$.util.function.IntConsumer$VivifiedWrapper intConsumer);

    PrimitiveIterator$OfInt iterator();

    IntStream limit(long maxSize);

    IntStream map(j$.util.function.Supplier$VivifiedWrapper supplier);

    DoubleStream mapToDouble(j$.util.function.Supplier$VivifiedWrapper supplier);

    LongStream mapToLong(j$.util.function.IntToLongFunction intToLongFunction);

    Stream mapToObj(j$.util.function.IntFunction intFunction);

    OptionalInt max();

    OptionalInt min();

    boolean noneMatch$1(j$.util.function.Supplier$VivifiedWrapper supplier);

    IntStream parallel_2();

    IntStream peek(j$.util.function.IntConsumer$VivifiedWrapper intConsumer);

    /**
     * With an identity the reduction comes back as a plain int; the overload below, without one,
     * returns an OptionalInt instead.
     */
    int reduce(int identity, j$.util.function.IntBinaryOperator intBinaryOperator);

    OptionalInt reduce(j$.util.function.IntBinaryOperator intBinaryOperator);

    IntStream sequential_2();

    IntStream skip(long n);

    IntStream sorted();

    Spliterator$OfInt spliterator();

    int sum();

    IntSummaryStatistics summaryStatistics();

    int[] toArray();
}
