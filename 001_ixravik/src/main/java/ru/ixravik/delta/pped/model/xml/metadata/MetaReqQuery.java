package ru.ixravik.delta.pped.model.xml.metadata;

/**
 * Требуемый запрос (элемент req_query). Its content is not read.
 */
public class MetaReqQuery {
}
