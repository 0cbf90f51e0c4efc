-- Tables of the resource service's database. The JDBC URL in WEB-INF/resource-configuration.xml
-- runs this script on every connection (INIT=RUNSCRIPT), so it only creates what is missing.

-- Answer cache of ResourceConfiguration: the answer (XML) of a retriever for a key.
CREATE TABLE IF NOT EXISTS url_cache (url_key VARCHAR NOT NULL, url CLOB NOT NULL, retriever VARCHAR NOT NULL);

-- StarLight: the objects with a property value (the concept without its first nine characters)...
CREATE TABLE IF NOT EXISTS STAR_PROP_MV (OBJECT_ID VARCHAR NOT NULL, VALUE VARCHAR NOT NULL);
-- ...and their documents; a link is http:// + SITE_NAME + URI.
CREATE TABLE IF NOT EXISTS STAR_PROP (OBJECT_ID VARCHAR NOT NULL, URI VARCHAR, CONTENT_TYPE VARCHAR,
    TITLE VARCHAR, DOCUMENT_TYPE VARCHAR, SITE_NAME VARCHAR);

-- Resources added by clients (request=add), kept by DatabaseAdditionComponent.
CREATE TABLE IF NOT EXISTS resource_addition (url VARCHAR NOT NULL, location VARCHAR, description VARCHAR,
    type VARCHAR, concept VARCHAR, ontology VARCHAR);
