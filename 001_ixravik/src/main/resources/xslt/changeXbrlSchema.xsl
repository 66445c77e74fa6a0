<?xml version="1.0" encoding="UTF-8"?>
<!--
  Copies an XBRL instance unchanged except for the schema reference: the xlink:href of
  link:schemaRef becomes the entry point given as parameter entryPoint (ImportXbrlServiceImpl).
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:link="http://www.xbrl.org/2003/linkbase"
                xmlns:xlink="http://www.w3.org/1999/xlink">

    <xsl:param name="entryPoint"/>

    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="link:schemaRef/@xlink:href">
        <xsl:attribute name="xlink:href">
            <xsl:value-of select="$entryPoint"/>
        </xsl:attribute>
    </xsl:template>

</xsl:stylesheet>
