package ru.ixravik.delta.pped.model.xml.metadata;

/**
 * Требуемый справочник НСИ (элемент nsi внутри req_nsi). Its content is not read.
 */
public class MetaNSI {
}
