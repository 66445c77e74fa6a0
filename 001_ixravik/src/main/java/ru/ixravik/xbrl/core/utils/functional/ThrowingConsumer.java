package ru.ixravik.xbrl.core.utils.functional;

/**
 * Функциональный интерфейс Consumer, который может выбрасывать checked-исключения
 *
 * @param <T> потребляемый тип
 * @param <E> выбрасываемое исключение
 */
@FunctionalInterface
public interface ThrowingConsumer<T, E extends Exception> {

    /**
     * The caller must declare or handle the checked exception E.
     */
    void accept(final T obj) throws E;

}
