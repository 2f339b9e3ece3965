/*
 * The base of all schema extractors. extract parses a PI repository object, reads its key and
 * software component into an ESRObject, takes the single element at the subclass's schema XPath,
 * and serializes it. When a registry was set, it can swap in a shared schema. Subclasses differ in
 * the object type and XPath they pass to the constructor, and may override readOwningObject to add
 * links or change the id.
 */
package com.garravan.irt.devops.pitocpimigration.mapping.schema;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Reads a PI repository object (xiObj: idInfo with the software component version vc and the key
 * with the object id and name and namespace elems, generic/lnks with its links, content) and takes
 * its schema out of the content. With a shared artifact registry a shared schema of the same file
 * name on the CPI tenant is taken instead.
 */
public abstract class SchemaExtractor {

    /**
     * Both paths start at the document root, so the payload must have xiObj as its root element.
     */
    private static final String KEY_XPATH = "/*[local-name()='xiObj']/*[local-name()='idInfo']/*[local-name()='key']";
    private static final String VC_XPATH = "/*[local-name()='xiObj']/*[local-name()='idInfo']/*[local-name()='vc']";

    private final TrackedObjectType objectType;
    private final String schemaXPath;
    private SharedArtifactRegistry sharedArtifactRegistry;
    /**
     * Unused while no registry is set; otherwise it is passed with the owning object to
     * MigrationUtils.buildScriptFullName to form the shared artifact's name.
     */
    private String extension;

    protected SchemaExtractor(TrackedObjectType objectType, String schemaXPath) {
        this.objectType = objectType;
        this.schemaXPath = schemaXPath;
    }

    /**
     * The registry may be null; the extension is that of the file the schema becomes.
     */
    public SchemaExtractor withSharedArtifactRegistry(SharedArtifactRegistry sharedArtifactRegistry, String extension) {
        this.sharedArtifactRegistry = sharedArtifactRegistry;
        this.extension = extension;
        return this;
    }

    public ExtractedSchema extract(byte[] payload) {
        return extract(payload, schemaXPath);
    }

    /**
     * Lets a caller use another XPath than the subclass default; it throws if no element matches
     * it.
     */
    public ExtractedSchema extract(byte[] payload, String schemaXPath) {
        Document document = parse(payload);
        ESRObject owningObject = readOwningObject(document);
        byte[] schemaPayload = XmlJdom2Utils.xmlElementToByteArraySuppressingIOException(
            XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(document, schemaXPath));
        // The shared schema replaces only the bytes; the owning object is still the one read from
        // the PI payload.
        if (sharedArtifactRegistry != null) {
            byte[] sharedSchema = sharedArtifactRegistry.matchWithSharedArtifact(
                MigrationUtils.buildScriptFullName(owningObject, extension), TrackedObjectType.SCHEMA, owningObject.getFullName(), objectType);
            if (sharedSchema != null) {
                schemaPayload = sharedSchema;
            }
        }
        return new ExtractedSchema(owningObject, schemaPayload);
    }

    protected static Document parse(byte[] payload) {
        try {
            return XmlJdom2Utils.getDocument(payload);
        } catch (Exception ex) {
            // Any parse failure becomes an IllegalArgumentException that keeps the original cause.
            throw new IllegalArgumentException("Can't parse PI object: " + ex.getMessage(), ex);
        }
    }

    /**
     * The object the payload describes, with the objects of the given link type it links to.
     */
    protected ESRObject readOwningObject(Document document) {
        // The key is required, and a payload without one fails; the vc element below is optional.
        Element key = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(document, KEY_XPATH);
        ESRObject esrObject = toEsrObject(key, objectType);
        XmlJdom2Utils.getSingleElementByXPath(document, VC_XPATH).ifPresent(vc -> {
            esrObject.setSwcId(vc.getAttributeValue("swcGuid"));
            // swcId stays null and swcName stays unset when there is no vc element; a vc without a
            // caption gives an empty name.
            esrObject.setSwcName(vc.getAttributeValue("caption", ""));
        });
        return esrObject;
    }

    /**
     * The objects the payload links to with links of that type (typeID of the link key).
     */
    public static List<ESRObject> readLinkedObjects(Document document, String linkTypeId, TrackedObjectType linkedObjectType) {
        // Returns the links in document order, or an empty list when there are none. The typeID is
        // put into the XPath as given, so for example "ifmtypedef" selects the data type links.
        return XmlJdom2Utils.getElementsByXPath(document,
                String.format("//*[local-name()='lnks']/*[local-name()='lnkRole']/*[local-name()='lnk']/*[local-name()='key'][@typeID='%s']", linkTypeId))
            .stream()
            .map(key -> toEsrObject(key, linkedObjectType))
            .collect(Collectors.toList());
    }

    private static ESRObject toEsrObject(Element key, TrackedObjectType objectType) {
        // Unlike the XPaths, this matches elem children only in the key's own namespace. Example:
        // elems "DT_Order" and "urn:a" give name DT_Order and namespace urn:a; a single elem
        // leaves the namespace empty, and none leaves both empty.
        List<Element> elems = key.getChildren("elem", key.getNamespace());
        ESRObject esrObject = new ESRObject();
        esrObject.setObjectId(key.getAttributeValue("oid"));
        esrObject.setObjectType(objectType);
        esrObject.setName(elems.isEmpty() ? "" : elems.get(0).getText());
        esrObject.setNamespace(elems.size() < 2 ? "" : elems.get(1).getText());
        return esrObject;
    }
}
