/*
 * SAX callbacks that read an xbrl-instance document into contexts, facts and the schema reference.
 * Boolean flags record which element is open: startElement sets them, characters reads them to
 * decide which text to keep, and endElement uses the text and clears them. The shared buffer
 * carries an element's text from characters to the matching endElement, where it is stored and
 * then reset. At endDocument the collected contexts, facts and schema reference are copied into
 * the given InstanceXbrl, and each fact is linked to its context. The collections are never
 * cleared, so one handler suits one document.
 */
package ru.ixravik.xbrl.lib.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.ixravik.xbrl.lib.model.xbrl.InstanceXbrl;
import ru.ixravik.xbrl.lib.model.xbrl.TypeValue;
import ru.ixravik.xbrl.lib.model.xbrl.XbrlContext;
import ru.ixravik.xbrl.lib.model.xbrl.XbrlFact;

/**
 * SAX-обработчик xbrl-instance документа: собирает контексты, факты и ссылку на схему.
 */
public class XbrlHandler extends DefaultHandler {

    /**
     * Open-element flags: set on start, cleared on end, read by characters to choose which text
     * goes into the buffer.
     */
    private boolean isContext;
    private boolean isIdentifier;
    private boolean isPeriod;
    private boolean isScenario;

    /**
     * isTaxis marks an open typedMember, isAxis an open explicitMember, and isTypeName the child
     * element inside a typedMember.
     */
    private boolean isTaxis;
    private boolean isAxis;
    private boolean isTypeName;

    private boolean isFact;
    private boolean isStartDate;
    private boolean isEndDate;
    private boolean isInstant;

    private boolean isSchemaRef;

    private XbrlContext context;
    private XbrlFact fact;

    /**
     * Contexts keyed by id; a later context with the same id replaces the earlier one.
     */
    private final HashMap<String, XbrlContext> lContexts = new HashMap<>();
    private final List<XbrlFact> lFacts = new ArrayList<>();
    private TypeValue typeValue;

    private String currentDim;
    private String currentFact;
    /**
     * Text collected by characters, possibly over several calls; it is reset at every element end.
     */
    private String buffer;

    private InstanceXbrl instance;
    private String schemaRef;

    public XbrlHandler() {
        isContext = false;
        isIdentifier = false;
        isPeriod = false;
        isScenario = false;
        isTaxis = false;
        isAxis = false;
        isTypeName = false;
        isFact = false;
        isStartDate = false;
        isEndDate = false;
        isInstant = false;
        isSchemaRef = false;

        currentFact = "";
        buffer = "";
    }

    /**
     * With the no-argument constructor, instance stays null and endDocument copies nothing out.
     */
    public XbrlHandler(InstanceXbrl instance) {
        this();
        this.instance = instance;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // Any element that has a contextRef attribute counts as a fact, whatever its name.
        String contextRef = getAttributeValue(attributes, "contextRef");
        if (!contextRef.isEmpty()) {
            String unitRef = getAttributeValue(attributes, "unitRef");
            String decimals = getAttributeValue(attributes, "decimals");

            isFact = true;
            currentFact = qName;
            fact = new XbrlFact();
            fact.setContextId(contextRef);
            fact.setName(currentFact);
            if (!unitRef.isEmpty()) fact.setUnitId(unitRef);
            // decimals is an integer or INF (infinite precision), which leaves decimals unset. Any
            // other value makes Integer.parseInt throw NumberFormatException out of the parse.
            if (!decimals.isEmpty() && !decimals.equals("INF")) fact.setDecimals(Integer.parseInt(decimals));
        }

        if (localName.equalsIgnoreCase("context")) {
            isContext = true;
            context = new XbrlContext();
            String val = getAttributeValue(attributes, "id");
            if (!val.isEmpty()) context.setId(val);
        }

        // Child flags are set only while their parent is open, so the same names elsewhere in the
        // document are ignored.
        if (localName.equalsIgnoreCase("identifier") && isContext)
            isIdentifier = true;
        if (localName.equalsIgnoreCase("period") && isContext)
            isPeriod = true;
        if (localName.equalsIgnoreCase("instant") && isPeriod)
            isInstant = true;
        if (localName.equalsIgnoreCase("startdate") && isPeriod)
            isStartDate = true;
        if (localName.equalsIgnoreCase("enddate") && isPeriod)
            isEndDate = true;

        if (localName.equalsIgnoreCase("scenario") && isContext)
            isScenario = true;

        // If the dimension attribute is missing, currentDim and typeValue keep their values from
        // the previous member.
        if (localName.equalsIgnoreCase("typedmember") && isScenario) {
            isTaxis = true;
            String val = getAttributeValue(attributes, "dimension");
            if (!val.isEmpty()) {
                currentDim = val;
                typeValue = new TypeValue();
            }
        }

        if (localName.equalsIgnoreCase("explicitmember") && isScenario) {
            isAxis = true;
            String val = getAttributeValue(attributes, "dimension");
            if (!val.isEmpty()) {
                currentDim = val;
                typeValue = new TypeValue();
            }
        }

        // Any element opened inside a typedMember is the typed value, and its qName becomes the
        // type. For example, typedMember dimension="d1" containing x:ID with text 5 gives type
        // "x:ID" and value "5".
        if (!localName.equalsIgnoreCase("typedmember") && isTaxis) {
            typeValue.setType(qName);
            isTypeName = true;
        }

        if (localName.equalsIgnoreCase("schemaref")) {
            isSchemaRef = true;
            // The attribute is matched by the literal qName "xlink:href", ignoring case.
            String val = getAttributeValue(attributes, "xlink:href");
            if (!val.isEmpty()) schemaRef = val;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // A fact keeps its raw text, while the other targets get newlines removed and are trimmed.
        // For example, " 100\n" is stored as is for a fact but as "100" for a date.
        String factBuffer = buffer;
        buffer = buffer.replaceAll("\n", "");
        buffer = buffer.trim();

        // The text of an explicitMember is the member value itself.
        if (localName.equalsIgnoreCase("explicitmember") && isAxis) {
            typeValue.setValue(buffer);
            context.getHAxis().put(currentDim, typeValue);
            isAxis = false;
        }

        // The value was already set when the inner element closed, which happens before this end
        // tag.
        if (localName.equalsIgnoreCase("typedmember") && isTaxis) {
            context.getHAxis().put(currentDim, typeValue);
            isTaxis = false;
        }

        // Runs at the end of the element inside a typedMember.
        if (isTaxis && isTypeName) {
            typeValue.setValue(buffer);
            isTypeName = false;
        }

        if (localName.equalsIgnoreCase("identifier") && isIdentifier) {
            context.setOrg(buffer);
            isIdentifier = false;
        }

        if (localName.equalsIgnoreCase("period") && isPeriod)
            isPeriod = false;
        // Tested through isPeriod because the enclosing period is still open when instant closes.
        if (localName.equalsIgnoreCase("instant") && isPeriod) {
            context.setDateInstant(buffer);
            isInstant = false;
        }
        if (localName.equalsIgnoreCase("startdate") && isStartDate) {
            context.setDateStart(buffer);
            isStartDate = false;
        }
        if (localName.equalsIgnoreCase("enddate") && isEndDate) {
            context.setDateEnd(buffer);
            isEndDate = false;
        }

        if (localName.equalsIgnoreCase("scenario") && isScenario)
            isScenario = false;

        // A context is stored only when it closes, after all its children have filled it in.
        if (localName.equalsIgnoreCase("context") && isContext) {
            isContext = false;
            lContexts.put(context.getId(), context);
        }

        // A fact closes on the first end tag whose qName matches exactly, case-sensitively.
        if (qName.equals(currentFact) && isFact) {
            isFact = false;
            fact.setValue(factBuffer);
            currentFact = "";
            lFacts.add(fact);
        }

        if (localName.equalsIgnoreCase("schemaref")) {
            isSchemaRef = false;
        }

        // The reset keeps this element's text from leaking into the next element's value.
        buffer = "";
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        if (instance != null) {
            // Contexts are added in HashMap order, not document order.
            instance.getContexts().addAll(lContexts.values());
            instance.getFacts().addAll(lFacts);
            instance.setEntryPoint(schemaRef);
        }

        // The fact objects are the same ones added to the instance, so the links are visible there
        // too. A contextRef with no matching context leaves the context null.
        for (XbrlFact fact : lFacts) {
            fact.setContext(lContexts.get(fact.getContextId()));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        // Text can arrive in several chunks, so it is appended rather than assigned.
        if (isContext) {
            if (isIdentifier) {
                buffer = buffer + (new String(ch, start, length));
            }
            if (isPeriod) {
                if (isInstant) {
                    buffer = buffer + (new String(ch, start, length));
                }
                if (isStartDate) {
                    buffer = buffer + (new String(ch, start, length));
                }
                if (isEndDate) {
                    buffer = buffer + (new String(ch, start, length));
                }
            }

            if (isScenario) {
                if (isAxis) {
                    buffer = buffer + (new String(ch, start, length));
                }
                if (isTaxis && isTypeName) {
                    buffer = buffer + (new String(ch, start, length));
                }
            }
        }

        if (isFact) {
            buffer = buffer + (new String(ch, start, length));
        }
    }

    /**
     * Scans the attributes by qName, ignoring case. Returns "" when the attribute is absent, so
     * callers treat an empty value the same as a missing one.
     */
    private String getAttributeValue(Attributes attributes, String attrName) {
        String res = "";
        for (int i = 0; i < attributes.getLength(); i++) {
            if (attributes.getQName(i).equalsIgnoreCase(attrName)) {
                res = attributes.getValue(i);
                break;
            }
        }
        return res;
    }
}
