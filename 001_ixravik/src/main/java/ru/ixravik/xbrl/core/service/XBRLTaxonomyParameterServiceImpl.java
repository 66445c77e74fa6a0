/*
 * Loads the parameter declarations of an XBRL taxonomy from the params-rend.xml entry of its zip
 * archive and evaluates their XPath select expressions with Saxon. readParamsFromTaxonomy fills
 * the instance map paramValues with one key per declared parameter of the requested taxonomy
 * version. calcParams then copies caller-supplied values for matching names and computes the rest
 * through calcParam, which binds each $-variable by evaluating the parameter it refers to,
 * recursively when needed. The prefix-to-namespace map and the Saxon processor are static and
 * shared by every evaluation, and the namespace map grows with attributes read from each parameter
 * file. insertXsdate rewrites max/min calls over XBRL date elements, and a retry path rebuilds
 * date literals whose month or day lacks two digits.
 */
package ru.ixravik.xbrl.core.service;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.XbrlParameterCalculationError;
import ru.ixravik.xbrl.core.exception.XbrlParameterCalculationErrorRequiredValueIsNotProvided;
import ru.ixravik.xbrl.core.model.XbrlTaxonomyParameter;
import ru.ixravik.xbrl.core.model.XbrlTaxonomyParamsRend;
import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.service.tablelinkbase.XBRLTaxonomyParameterService;
import ru.ixravik.xbrl.core.utils.ZipUtils;

@Service
public class XBRLTaxonomyParameterServiceImpl implements XBRLTaxonomyParameterService{
    private static final Logger log = LoggerFactory.getLogger(XBRLTaxonomyParameterServiceImpl.class);

    private final TaxonomyService taxonomyService;

    public XBRLTaxonomyParameterServiceImpl(@Autowired TaxonomyService taxonomyService) {
        this.taxonomyService = taxonomyService;
    }

    /**
     * Version string of the taxonomy whose parameters are held in paramValues; null before the
     * first load.
     */
    private String currTaxonomyVersion;
    /**
     * Keys are the parameters of the loaded taxonomy; values are their XDM results, null when not
     * supplied or not yet computed. calcParam searches these keys by local name to bind variables.
     */
    private Map<XbrlTaxonomyParameter, XdmValue> paramValues = new HashMap<>();
    /**
     * Prefix to namespace URI table used to declare namespaces and build variable QNames in every
     * XPath compile; static, so entries added by readParamsFromFile remain for all later
     * taxonomies and instances.
     */
    private static Map<String, String> pfx2nmsp = new HashMap<>();

    static {
        pfx2nmsp.put("par", "http://parameters");
        pfx2nmsp.put("link", "http://www.xbrl.org/2003/linkbase");
        pfx2nmsp.put("gen", "http://xbrl.org/2008/generic");
        pfx2nmsp.put("variable", "http://xbrl.org/2008/variable");
        pfx2nmsp.put("table", "http://xbrl.org/2014/table");
        pfx2nmsp.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        pfx2nmsp.put("xbrli", "http://www.xbrl.org/2003/instance");
        pfx2nmsp.put("fn", "http://www.w3.org/2005/xpath-functions");
        pfx2nmsp.put("xsd", "http://www.w3.org/2001/XMLSchema");
        pfx2nmsp.put("xs", "http://www.w3.org/2001/XMLSchema");
        pfx2nmsp.put("xlink", "http://www.w3.org/1999/xlink");
    }

    /**
     * Memo of getLocalName results keyed by the full input string.
     */
    private static Map<String, String> localNameCache = new HashMap<>();

    /**
     * One Saxon processor shared by all compilations, document builds and evaluations in this
     * class.
     */
    private static Processor processor;

    static {
        processor = new Processor(new Configuration());
    }

    /**
     * Parses the literal document "<xbrl/>" and returns its first child, the xbrl element, which
     * calcParam sets as the context item; a fresh document is built on each call.
     */
    private static XdmItem getContext(Processor processor) throws SaxonApiException {
        Source xmlDocument = new StreamSource(new StringReader("<xbrl/>"));
        XdmNode node = processor.newDocumentBuilder().build(xmlDocument);
        Iterable<XdmNode> children = node.children();
        Iterator<XdmNode> iterator = children.iterator();
        return iterator.next();
    }

    /**
     * Reloads only when the requested version differs from the cached one; an empty or null
     * version selects taxonomyService.getCurrent(). A reload clears every stored value before
     * filling the keys with null. A null version is stored as null, so it triggers a reload on
     * every call. The returned list is new and follows HashMap order, not file order. Both public
     * methods are synchronized because they share paramValues and currTaxonomyVersion.
     */
    @Override
    public synchronized List<XbrlTaxonomyParameter> readParamsFromTaxonomy(String taxonomyVersion) throws NotFoundException {
        if (currTaxonomyVersion == null || !currTaxonomyVersion.equals(taxonomyVersion)) {
            Taxonomy t = StringUtils.isEmpty(taxonomyVersion) ? taxonomyService.getCurrent() : taxonomyService.findByVersion(taxonomyVersion);
            paramValues.clear();
            String taxonomyPath = t.getFilePath();
            for (XbrlTaxonomyParameter p : this.readParamsFromFile(taxonomyPath)) {
                paramValues.put(p, null);
            }
            currTaxonomyVersion = taxonomyVersion;
        }
        return new ArrayList<>(paramValues.keySet());
    }

    /**
     * Assigns values in two passes: first copies caller-supplied values matched by name equality,
     * then evaluates the select expression of each parameter still without a value. Returns the
     * same key objects as readParamsFromTaxonomy, now carrying string values set by setValue.
     */
    @Override
    public synchronized List<XbrlTaxonomyParameter> calcParams(String taxonomyVersion, List<XbrlTaxonomyParameter> vals) throws NotFoundException, XbrlParameterCalculationError {

        List<XbrlTaxonomyParameter> ps = this.readParamsFromTaxonomy(taxonomyVersion);

        for (XbrlTaxonomyParameter p : ps) {
            try {
                // Only the first supplied entry with an equal name is used; later duplicates in
                // vals are ignored.
                Optional<XbrlTaxonomyParameter> val = vals.stream().filter(it -> it.getName().equals(p.getName())).findFirst();
                if (val.isPresent()) {
                    try {
                        // getXdmValue may throw SaxonApiException; it becomes
                        // XbrlParameterCalculationError, which the outer catch rethrows after
                        // clearing this parameter's stored value.
                        XdmValue xdmValue = val.get().getXdmValue();
                        paramValues.put(p, xdmValue);
                        p.setValue(val.get().getValue());
                    } catch (SaxonApiException e) {
                        log.error("Ошибка при вычислении параметра " + p.getName(), e);
                        throw new XbrlParameterCalculationError();
                    }
                } else {
                    // A parameter the caller did not supply loses any value from a previous call,
                    // so the second pass can recompute it from its select expression.
                    paramValues.put(p, null);
                    p.setValue(null);
                }
            } catch (XbrlParameterCalculationError e) {
                paramValues.put(p, null);
                throw e;
            } catch (Exception e) {
                paramValues.put(p, null);
                log.error(ExceptionUtils.getStackTrace(e));
            }
        }

        // Runs after the first pass so every supplied value is already on its parameter when
        // calcParam looks variables up. A parameter given a value by a recursive calcParam earlier
        // in this loop is skipped, because its value is no longer null.
        for (XbrlTaxonomyParameter p : ps) {
            // Parameters with neither a supplied value nor a non-blank select stay null.
            if (p.getValue() == null && StringUtils.isNotBlank(p.getSelect())) {
                try {
                    paramValues.put(p, calcParam(p));
                } catch (XbrlParameterCalculationError e) {
                    throw e;
                } catch (Exception e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                }
            }
        }

        return new ArrayList<>(paramValues.keySet());
    }

    /**
     * Collects the distinct names that follow a dollar sign, in first-occurrence order. For
     * example "$par:rep-date + $x + $x" yields ["par:rep-date", "x"].
     */
    public static List<String> getVariables(String expression) {
        List<String> allMatches = new ArrayList<>();
        // The lookbehind keeps the dollar out of the match; any number of "word:" prefixes may
        // precede the last word, and hyphenated parts may follow it.
        Pattern pattern = Pattern.compile("(?<=\\$)((\\w+\\:{1})*\\w+(\\-*\\w*)*)");
        Matcher m = pattern.matcher(expression);
        while (m.find()) {
            allMatches.add(m.group());
        }
        return allMatches.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Returns the trimmed text after the first colon, or the whole trimmed input when there is
     * none: "par:x" gives "x", "a:b:c" gives "b". Results are cached under the untrimmed input.
     */
    public static String getLocalName(String valueQN) {
        String cachedValue = localNameCache.get(valueQN);
        if (cachedValue == null) {
            String[] dimAttrQN = valueQN.split(":");
            if (dimAttrQN.length > 1) {
                cachedValue = dimAttrQN[1].trim();
            }
            else {
                cachedValue = dimAttrQN[0].trim();
            }
            localNameCache.put(valueQN, cachedValue);
        }
        return cachedValue;
    }

    /**
     * Returns the text before the first colon, or "" when there is no colon; "par:x" gives "par".
     */
    public static String getPrefix(String qname) {
        String[] values = qname.split(":");
        if (values.length > 1) {
            return values[0];
        }
        return "";
    }

    /**
     * Compiles the expression after insertXsdate rewriting. When Saxon rejects a date literal
     * whose month or day is not two digits, the quoted literal is cut from the error message, its
     * month and day are stripped of leading zeros and left-padded, and only the rebuilt xs:date
     * literal is compiled in place of the whole expression. Example: a message quoting "2020-1-5"
     * yields xs:date("2020-01-05"). Any other compile error becomes XbrlParameterCalculationError.
     */
    private static XPathSelector getSelector(String expression, XPathCompiler compiler) throws XbrlParameterCalculationError {
        XPathSelector selector;

        try {
            selector = compiler.compile(insertXsdate(expression)).load();
        }
        catch (SaxonApiException ex) {
            try {
                if (ex.getMessage().startsWith("Invalid date") && ex.getMessage().endsWith("must be two digits)")) {
                    int firstQuote = ex.getMessage().indexOf('\"');
                    int secondQuote = ex.getMessage().indexOf('\"', firstQuote+1);
                    String dt = ex.getMessage().substring(firstQuote+1,secondQuote);
                    String[] dtParts = dt.split("-");
                    selector = compiler.compile(String.format("xs:date(\"%s-%s-%s\")", dtParts[0], StringUtils.leftPad(StringUtils.stripStart(dtParts[1], "0" ), 2, '0'), StringUtils.leftPad(StringUtils.stripStart(dtParts[2], "0" ), 2, '0'))).load();
                }
                else {
                    log.error("Ошибка разбора при вычислении параметра", ex);
                    throw new XbrlParameterCalculationError();
                }
            }
            catch (SaxonApiException sae){
                log.error("Ошибка разбора при вычислении параметра", sae);
                throw new XbrlParameterCalculationError();
            }
        }
        return selector;
    }

    /**
     * Builds a new compiler on each call with every non-empty prefix from pfx2nmsp and one
     * declared variable per $-name, then binds each variable to the parameter with the matching
     * local name, computing that parameter first by recursion when it has no value. The string
     * form of the result is stored on the parameter and the XDM result is returned for calcParams
     * to keep in paramValues.
     */
    private XdmValue calcParam(XbrlTaxonomyParameter param) throws XbrlParameterCalculationError {
        XPathCompiler compiler = processor.newXPathCompiler();
        for (String prefix : pfx2nmsp.keySet()) {
            if (!(prefix == null || "".equals(prefix))) {
                compiler.declareNamespace(prefix, pfx2nmsp.get(prefix));
            }
        }
        List<String> vars = getVariables(param.getSelect());
        if (!vars.isEmpty()){
            for (String v : vars) {
                String pfx = getPrefix(v);
                if (StringUtils.isBlank(pfx)) {
                    compiler.declareVariable(new QName(v));
                }
                else {
                    // A prefixed variable takes its namespace from pfx2nmsp; the same QName is
                    // rebuilt when binding, so declaration and binding agree.
                    QName vQname = new QName(pfx, pfx2nmsp.get(pfx), XBRLTaxonomyParameterServiceImpl.getLocalName(v));
                    compiler.declareVariable(vQname);
                }
            }
        }

        XPathSelector selector = getSelector(param.getSelect(), compiler);
        if (!vars.isEmpty()){
            for (String v : vars){
                // Lookup compares local names only, so "par:x" and "x" both bind to a parameter
                // whose local name is x. A variable with no such parameter fails the whole
                // evaluation.
                Optional<XbrlTaxonomyParameter> pv = paramValues.keySet().stream().filter(it -> it.getName().getLocalPart().equals(XBRLTaxonomyParameterServiceImpl.getLocalName(v))).findFirst();
                if (pv.isPresent() ) {
                    try {
                        XdmValue xdmValue;
                        // The recursive call also sets the referenced parameter's string value, so
                        // the second pass of calcParams later skips it.
                        if (pv.get().getValue() == null) {
                            xdmValue = this.calcParam(pv.get());
                            // A required parameter whose computation yields null raises the more
                            // specific XbrlParameterCalculationErrorRequiredValueIsNotProvided.
                            if (pv.get().isRequired() && xdmValue == null) {
                                log.error("Ошибка разбора при вычислении параметра " + param.getName().toString() + ": не передано значение обязательного параметра :" + v);
                                throw new XbrlParameterCalculationErrorRequiredValueIsNotProvided();
                            }
                        }
                        else {
                            // Supplied or previously computed parameters are bound through their
                            // own getXdmValue rather than the map entry.
                            xdmValue = pv.get().getXdmValue();
                        }
                        String pfx = getPrefix(v);
                        if (StringUtils.isBlank(pfx)) {
                            selector.setVariable(new QName(v), xdmValue);
                        }
                        else {
                            QName vQname = new QName(pfx, pfx2nmsp.get(pfx), XBRLTaxonomyParameterServiceImpl.getLocalName(v));
                            selector.setVariable(vQname, xdmValue);
                        }
                    }
                    catch (SaxonApiException sae){
                        log.error("Ошибка разбора при вычислении параметра", sae);
                        throw new XbrlParameterCalculationError();
                    }
                }
                else {
                    log.error("Переменная " + v + " ссылается на параметр, отсутствующий в таксономии");
                    throw new XbrlParameterCalculationError();
                }
            }
        }

        XdmValue result = null;
        try {
            // Evaluated against the xbrl element from getContext; the string form of the
            // single-item result becomes the parameter's value.
            selector.setContextItem(getContext(processor));
            result = selector.evaluateSingle();
            param.setValue(result.toString());
        }
        catch (SaxonApiException e) {
            try {
                // Same date-literal repair as getSelector, for errors raised at evaluation time:
                // the rebuilt xs:date literal is compiled and evaluated alone, and its result
                // replaces that of the expression.
                if (e.getMessage().startsWith("Invalid date") && e.getMessage().endsWith("must be two digits)")) {
                    int firstQuote = e.getMessage().indexOf('\"');
                    int secondQuote = e.getMessage().indexOf('\"', firstQuote+1);
                    String dt = e.getMessage().substring(firstQuote+1,secondQuote);
                    String[] dtParts = dt.split("-");
                    XPathSelector _selector = compiler.compile(String.format("xs:date(\"%s-%s-%s\")", dtParts[0], StringUtils.leftPad(StringUtils.stripStart(dtParts[1], "0" ), 2, '0'), StringUtils.leftPad(StringUtils.stripStart(dtParts[2], "0" ), 2, '0'))).load();
                    _selector.setContextItem(getContext(processor));
                    result = _selector.evaluateSingle();
                    param.setValue(result.toString());
                }
                else {
                    log.error("Ошибка разбора при вычислении параметра", e);
                    throw new XbrlParameterCalculationError();
                }
            }
            catch (SaxonApiException sae){
                log.error("Ошибка разбора при вычислении параметра", sae);
                throw new XbrlParameterCalculationError();
            }
        }

        return result;
    }

    /**
     * Opens the taxonomy zip, locates the params-rend.xml entry through ZipUtils.findEntry and
     * unmarshals it with JAXB into XbrlTaxonomyParamsRend. Any exception while reading or parsing
     * is logged and yields an empty list, so the taxonomy is then treated as declaring no
     * parameters.
     */
    private List<XbrlTaxonomyParameter> readParamsFromFile(String taxonomyPath) {
        try {
            ZipFile zipFile = null;
            String entryFileName = ZipUtils.findEntry(taxonomyPath, "params-rend.xml");
            zipFile = new ZipFile(taxonomyPath);
            // zf aliases zipFile so try-with-resources closes the archive on every exit path.
            try (ZipFile zf = zipFile) {
                ZipEntry zipEntry = zipFile.getEntry(entryFileName);

                try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                    JAXBContext jaxbContext = JAXBContext.newInstance(XbrlTaxonomyParamsRend.class);
                    Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                    XbrlTaxonomyParamsRend params = (XbrlTaxonomyParamsRend) jaxbUnmarshaller.unmarshal(inputStream);
                    // Each extra attribute of the root element is added to the shared prefix map,
                    // keyed by the attribute's local name with its value as namespace; an existing
                    // prefix is overwritten.
                    params.AnyAttr.forEach((q, n) -> pfx2nmsp.put(q.getLocalPart(), n));
                    // Every parameter element becomes an XbrlTaxonomyParameter built from its
                    // name, select, required and as values, in file order.
                    return Arrays.stream(params.link.parameter).map(it -> new XbrlTaxonomyParameter(it.name, it.select, it.required, it.as)).collect(Collectors.toList());
                }
            }

        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return new ArrayList<>();
        }
    }


    /**
     * Appends "/xs:date(.)" inside the brackets of each max( or min( call whose argument mentions
     * xbrli:instant, xbrli:startDate or xbrli:endDate, unless the argument already ends with it.
     * Example: "max(//xbrli:instant)" becomes "max(//xbrli:instant/xs:date(.))". Expressions
     * containing neither "max" nor "min" return unchanged.
     */
    public static String insertXsdate(String expression) {

        String[] maxMinOperators = {"max", "min"};
        String[] dateTags = {"xbrli:instant", "xbrli:startDate", "xbrli:endDate"};
        boolean containsOperator = false;
        for (String op : maxMinOperators) {
            containsOperator = expression.contains(op);
            if (containsOperator) {
                break;
            }
        }

        // Detection is plain substring matching, so "max" or "min" inside longer names also
        // counts.
        if (containsOperator == false) {
            return expression;
        }

        int startIndex = 0; // start index for searching
        while (startIndex < expression.length()) {
            // Picks the earliest operator at or after startIndex; when none is left, startIndex
            // moves to the end and the loop stops.
            int indexOfAnyOperator = expression.indexOf(maxMinOperators[0], startIndex);
            String foundOperator = maxMinOperators[0];
            for (int i = 1; i < maxMinOperators.length; i++){
                int foundIndex = expression.indexOf(maxMinOperators[i], startIndex);
                if ((foundIndex != -1) && (indexOfAnyOperator == -1 || foundIndex < indexOfAnyOperator)) {
                    indexOfAnyOperator = foundIndex;
                    foundOperator = maxMinOperators[i];
                }
            }
            if (indexOfAnyOperator == -1) {
                startIndex = expression.length();
                continue;
            }
            // expression contains operator, now find expression inside brackets of operator
            startIndex = indexOfAnyOperator + foundOperator.length();
            int operatorClosedBracketIndex = startIndex;
            int numOfOpenedBrackets = 0;
            // Counts brackets from the character right after the operator name; the first position
            // where the count is back to zero is the matching close bracket. If that first
            // character is not "(", the count is zero at once and the index stays at startIndex.
            for (int i = startIndex; i < expression.length(); i++) {
                if (expression.charAt(i) == '(') {
                    numOfOpenedBrackets++;
                }
                else if (expression.charAt(i) == ')') {
                    numOfOpenedBrackets--;
                }
                if (numOfOpenedBrackets == 0) { //starting and closing brackets found
                    operatorClosedBracketIndex = i;
                    break;
                }
            }

            // Without a bracketed argument directly after the operator, or with brackets that
            // never balance, scanning resumes just past the operator name.
            if (operatorClosedBracketIndex == startIndex) {
                continue;
            }

            // find index of the last non-empty character right before last bracket of operator
            int indexOfLastNonEmptyChar = operatorClosedBracketIndex;
            for (int i = operatorClosedBracketIndex; i > startIndex; i--) {
                if (expression.charAt(i) != ' ') {
                    break;
                }
                indexOfLastNonEmptyChar--;
            }

            // check, that expression inside is ending with "/xs:date(.)"
            String xsdateStr = "/xs:date(.)";
            String lastSymbolsBeforeBracket;
            // Compares the eleven characters just before the close bracket with "/xs:date(.)"; an
            // argument already ending with it is left alone and scanning resumes at the bracket.
            // In the example the characters before index 19 are "rli:instant", so the check fails.
            if (
                    indexOfLastNonEmptyChar > xsdateStr.length()
                            && (lastSymbolsBeforeBracket = expression.substring(indexOfLastNonEmptyChar - xsdateStr.length(), indexOfLastNonEmptyChar)).equals(xsdateStr)) {
                startIndex = operatorClosedBracketIndex;
                continue;
            }

            // check, is expression inside brackets contains any tag from dateTags
            String expressionInsideOperator = expression.substring(startIndex + 1, operatorClosedBracketIndex);
            boolean expressionContainsAnyTag = false;
            for (String tag : dateTags) {
                if (expressionInsideOperator.contains(tag)) {
                    expressionContainsAnyTag = true;
                    break;
                }
            }
            // if any tag was found, insert "/xs:date(.)" after operatorClosedBracketIndex (ending at the operator's closed bracket)
            if (expressionContainsAnyTag) {
                // Inserting at the close bracket index puts the suffix inside the call; startIndex
                // then skips the inserted text so the same argument is not rewritten again. In the
                // example the bracket is at 19 and scanning resumes at 30, where no further
                // operator is found.
                expression = expression.substring(0, operatorClosedBracketIndex)
                        + xsdateStr
                        + expression.substring(operatorClosedBracketIndex);
                startIndex = operatorClosedBracketIndex + xsdateStr.length();
            }
        }
        return expression;
    }
}
