package ru.ixravik.xbrl.core.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MathUtils {

    /**
     * Декартово произведение списков: по одному элементу из каждого списка, в порядке списков.
     * Например, [[a, b], [1, 2, 3]] дает 6 комбинаций от [a, 1] до [b, 3]. Пустой список списков
     * дает одну пустую комбинацию, а пустой список среди входных - ни одной.
     */
    public static <T> List<List<T>> cartesianProduct(List<List<T>> lists) {
        List<List<T>> result = new ArrayList<>();
        result.add(new ArrayList<>());
        for (List<T> list : lists) {
            List<List<T>> next = new ArrayList<>();
            for (List<T> combination : result) {
                for (T element : list) {
                    List<T> extended = new ArrayList<>(combination);
                    extended.add(element);
                    next.add(extended);
                }
            }
            result = next;
        }
        return result;
    }

    /**
     * Множество всех подмножеств, включая пустое и само множество: 2^n элементов.
     */
    public static <T> Set<Set<T>> powerSet(Set<T> set) {
        Set<Set<T>> result = new HashSet<>();
        result.add(new HashSet<>());
        for (T element : set) {
            Set<Set<T>> withElement = new HashSet<>();
            for (Set<T> subset : result) {
                Set<T> extended = new HashSet<>(subset);
                extended.add(element);
                withElement.add(extended);
            }
            result.addAll(withElement);
        }
        return result;
    }
}
