<?xml version="1.0" encoding="UTF-8"?>
<!--
  Последний шаг создания xsd схемы: копирует схему без изменений и добавляет в тип корневого
  элемента отчета атрибуты из документа "attributes". Атрибут EntryPoint получает фиксированное
  значение: точку входа (целевое пространство имен + ".xsd").
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema">

  <xsl:variable name="entryPoint" select="concat(/xs:schema/@targetNamespace, '.xsd')"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="/xs:schema/xs:complexType[@name = /xs:schema/xs:element[1]/@name]">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
      <xsl:for-each select="document('attributes')/xs:schema/xs:attribute">
        <xsl:copy>
          <xsl:copy-of select="@*"/>
          <xsl:if test="@name = 'EntryPoint'">
            <xsl:attribute name="fixed">
              <xsl:value-of select="$entryPoint"/>
            </xsl:attribute>
          </xsl:if>
        </xsl:copy>
      </xsl:for-each>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
