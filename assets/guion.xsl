<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the list feed of a screenplay's spreadsheet (rows g, h, a, d) into the screenplay file:
     each h row opens a sec holding the a and d rows that follow it (rows are keyed by how many
     h rows come before them). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:a="http://www.w3.org/2005/Atom"
	xmlns:gsx="http://schemas.google.com/spreadsheets/2006/extended"
	exclude-result-prefixes="a gsx">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>
	<xsl:strip-space elements="*"/>
	<xsl:key name="fillos" match="a:entry[gsx:item='a' or gsx:item='d']"
		use="count(preceding-sibling::a:entry[gsx:item='h'])"/>
	<xsl:template match="/a:feed">
		<guion v="1" id="{a:entry[gsx:item='g']/gsx:id}">
			<xsl:for-each select="a:entry[gsx:item='h']">
				<sec numero="{gsx:n}" intext="{gsx:ie}" lugar="{gsx:loc}" dianoche="{gsx:dn}" id="{gsx:id}" t="{gsx:t}">
					<xsl:for-each select="key('fillos', count(preceding-sibling::a:entry[gsx:item='h']) + 1)">
						<xsl:choose>
							<xsl:when test="gsx:item='a'">
								<acc accion="{gsx:act}" n="{gsx:n}"/>
							</xsl:when>
							<xsl:otherwise>
								<dia personaje="{gsx:ch}" acotacion="{gsx:par}" dialogo="{gsx:dia}" n="{gsx:n}"/>
							</xsl:otherwise>
						</xsl:choose>
					</xsl:for-each>
				</sec>
			</xsl:for-each>
		</guion>
	</xsl:template>
</xsl:stylesheet>
