<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows JMXStats.xml: each MBEAN with its ATTRs, tabular (TD) and composite (CD) values as tables. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/STATS">
    <html>
      <head><title>JMX statistics</title></head>
      <body>
        <xsl:apply-templates select="MBEAN"/>
      </body>
    </html>
  </xsl:template>
  <xsl:template match="MBEAN">
    <h2><xsl:value-of select="@NAME"/></h2>
    <xsl:for-each select="ATTR">
      <h3><xsl:value-of select="@NAME"/></h3>
      <xsl:apply-templates select="VALUE"/>
    </xsl:for-each>
  </xsl:template>
  <xsl:template match="VALUE">
    <xsl:choose>
      <xsl:when test="TD"><xsl:apply-templates select="TD"/></xsl:when>
      <xsl:when test="CD"><table border="1"><xsl:apply-templates select="CD" mode="head"/><xsl:apply-templates select="CD"/></table></xsl:when>
      <xsl:otherwise><p><xsl:value-of select="."/></p></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
  <xsl:template match="TD">
    <table border="1">
      <xsl:apply-templates select="CD[1]" mode="head"/>
      <xsl:apply-templates select="CD"/>
    </table>
  </xsl:template>
  <xsl:template match="CD" mode="head">
    <tr><xsl:for-each select="CDITEM"><th><xsl:value-of select="@NAME"/></th></xsl:for-each></tr>
  </xsl:template>
  <xsl:template match="CD">
    <tr><xsl:for-each select="CDITEM"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
  </xsl:template>
</xsl:stylesheet>
