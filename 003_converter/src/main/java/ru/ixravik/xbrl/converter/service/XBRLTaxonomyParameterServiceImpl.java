/*
 * Loads the parameter definitions of a taxonomy from the params-rend.xml entry in its zip file and
 * evaluates each parameter's XPath select expression with Saxon. readParamsFromTaxonomy fills
 * paramValues for one taxonomy version at a time. calcParams builds on it: it first takes values
 * the caller supplied by name, then evaluates every parameter still without a value through
 * calcParam, which binds each $variable by recursively evaluating the parameter it names. Select
 * expressions go through insertXsdate before compiling, and a Saxon "Invalid date" error about
 * two-digit fields is retried once with the date zero-padded. Namespace prefixes come from the
 * static pfx2nmsp map, which loading a params file extends.
 */
package ru.ixravik.xbrl.converter.service;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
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

import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.XbrlParameterCalculationError;
import ru.ixravik.xbrl.converter.exception.XbrlParameterCalculationErrorRequiredValueIsNotProvided;
import ru.ixravik.xbrl.converter.model.XbrlTaxonomyParameter;
import ru.ixravik.xbrl.converter.model.XbrlTaxonomyParamsRend;
import ru.ixravik.xbrl.converter.model_main.Taxonomy;
import ru.ixravik.xbrl.converter.service.tablelinkbase.XBRLTaxonomyParameterService;
import ru.ixravik.xbrl.converter.utils.ZipUtils;

@Service
public class XBRLTaxonomyParameterServiceImpl  implements XBRLTaxonomyParameterService {

    private static final Logger log = LoggerFactory.getLogger(XBRLTaxonomyParameterServiceImpl.class);

    private final TaxonomyService taxonomyService;

    /**
     * Taxonomy version whose parameters are currently held in paramValues; it is null until the
     * first load, and any other version makes readParamsFromTaxonomy reload.
     */
    private String currTaxonomyVersion;
    /**
     * Keys are the loaded parameters and also form the list both public methods return; values are
     * the XdmValues supplied in calcParams, or null. calcParam searches these keys to resolve
     * $variables.
     */
    private Map<XbrlTaxonomyParameter, XdmValue> paramValues = new HashMap<>();

    /**
     * Static prefix-to-namespace map declared on every XPath compiler and used to build QNames for
     * prefixed variables; readParamsFromFile adds entries to it, and nothing removes them when
     * another taxonomy is loaded.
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
     * Memo for getLocalName keyed by the full input string; it is static and concurrent, so all
     * callers share one cache.
     */
    private static Map<String, String> localNameCache = new ConcurrentHashMap<>();
  
    /**
     * One Saxon processor shared by all instances; each calcParam call creates its own compiler
     * from it.
     */
    private static Processor processor = new Processor(new Configuration());

    /**
     * Parses the text "<xbrl/>" and returns its root element, which calcParam sets as the context
     * item so that context-dependent steps have a node to work on; each call builds a new
     * document.
     */
    private static XdmItem getContext(Processor processor) throws SaxonApiException {
        Source xmlDocument = new StreamSource(new StringReader("<xbrl/>"));
        XdmNode node = processor.newDocumentBuilder().build(xmlDocument);
        Iterable<XdmNode> children = node.children();
        Iterator<XdmNode> iterator = children.iterator();
        return iterator.next();
    }

    public XBRLTaxonomyParameterServiceImpl(@Autowired TaxonomyService taxonomyService) {
        this.taxonomyService = taxonomyService;
    }

    @Override
    public synchronized List<XbrlTaxonomyParameter>  readParamsFromTaxonomy(String taxonomyVersion) throws NotFoundException {
        // Reloads only when the version changes; repeated calls for the same version return the
        // cached keys together with whatever values calcParams stored.
        if(currTaxonomyVersion==null || !currTaxonomyVersion.equals(taxonomyVersion)) {
            Taxonomy t = taxonomyService.findByVersion(taxonomyVersion);
            paramValues.clear();
            String taxonomyPath = t.getFilePath();
            // readParamsFromFile returns an empty list on any failure, and the version is still
            // recorded below, so later calls for that version return an empty list without reading
            // the file again.
            for(XbrlTaxonomyParameter p:readParamsFromFile(taxonomyPath)) {
                paramValues.put(p, null);
            }
            currTaxonomyVersion = taxonomyVersion;
        }
        // A fresh list built from the HashMap key set, so its order follows hash order and not
        // file order.
        return new ArrayList<>(paramValues.keySet());
    }

    @Override
    public synchronized List<XbrlTaxonomyParameter>  calcParams(String taxonomyVersion,  List<XbrlTaxonomyParameter>  vals) throws NotFoundException, XbrlParameterCalculationError {

        // Two passes follow: the first copies caller-supplied values onto matching parameters, and
        // the second evaluates the remaining parameters by their select expressions.
        List<XbrlTaxonomyParameter> ps = readParamsFromTaxonomy(taxonomyVersion);

        for(XbrlTaxonomyParameter p:ps){
            try {
                // Parameters are matched by equal names; if several supplied entries share a name,
                // the first one in vals is used.
                Optional<XbrlTaxonomyParameter> val = vals.stream().filter(it -> it.getName().equals(p.getName())).findFirst();
                if (val.isPresent() ) {
                    try {
                        // A SaxonApiException here becomes XbrlParameterCalculationError, which
                        // the catch clause below rethrows so that it aborts the whole call instead
                        // of being logged.
                        XdmValue xdmValue = val.get().getXdmValue();
                        paramValues.put(p, xdmValue);
                        p.setValue(val.get().getValue());
                    } catch (net.sf.saxon.s9api.SaxonApiException e) {
                        log.error("Ошибка при вычислении параметра "+p.getName(), e);
                        throw new XbrlParameterCalculationError();
                    }
                } else {
                    // Unsupplied parameters are cleared, so a value left by an earlier call is
                    // recomputed in the second pass.
                    paramValues.put(p, null);
                    p.setValue(null);
                }
            }
            catch (XbrlParameterCalculationError ex){
                throw ex;
            }
            catch (Exception ex){
                // Any other failure leaves this parameter without a value and the loop moves on,
                // so the second pass will try to evaluate it.
                paramValues.put(p, null);
                log.error(ExceptionUtils.getStackTrace(ex));
            }
        }

        // calcParam sets a parameter's string value, including for parameters it evaluates
        // recursively, so a parameter already computed as a dependency is skipped here. The
        // returned XdmValue is not stored in paramValues.
        for(XbrlTaxonomyParameter p : ps) {
            if(p.getValue()==null)
                calcParam(p);
        }

        return new ArrayList<>(paramValues.keySet());
    }

    /**
     * Collects the distinct names after each '$' in first-seen order, keeping prefixes and
     * hyphenated parts; for example, "$par:start-date + $x - $x" gives ["par:start-date", "x"].
     */
    public static List<String> getVaribles(String expression){
        List<String> allMatches = new ArrayList<>();
        Pattern pattern =
                Pattern.compile("(?<=\\$)((\\w+\\:{1})*\\w+(\\-*\\w*)*)");
        Matcher m = pattern.matcher(expression);
        while (m.find()) {
            allMatches.add(m.group());
        }

        return allMatches.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Returns the trimmed text after the first ':', or the whole trimmed string if there is none;
     * for example, "par:x" gives "x" and "a:b:c" gives "b".
     */
    public static String getLocalName(String valueQN){
        String cachedValue = localNameCache.get(valueQN);
        if(cachedValue == null) {
            String[] dimAttrQN = valueQN.split(":");
            if (dimAttrQN.length > 1)
                cachedValue = dimAttrQN[1].trim();
            else
                cachedValue = dimAttrQN[0].trim();
            localNameCache.put(valueQN, cachedValue);
        }
        return cachedValue;
    }

    /**
     * Returns the text before the first ':', or "" when there is no colon; for example, "par:x"
     * gives "par".
     */
    public static String getPrefix(String qname){
        String[] values = qname.split(":");
        if(values.length>1){
            return values[0];
        }
        return "";
    }

    private static XPathSelector getSelector(String expression, XPathCompiler compiler) throws XbrlParameterCalculationError {
        XPathSelector selector;
        try {
            selector = compiler.compile(insertXsdate(expression)).load();
        } catch (SaxonApiException ex) {
            try{
                // Depends on the wording of the Saxon message, which quotes the bad literal. The
                // retry compiles the whole expression with that date literal padded; a date the
                // expression computes is not in its text, so then only the padded date is compiled.
                // Example: "2020-1-5" becomes "2020-01-05".
                if (ex.getMessage().startsWith("Invalid date") && ex.getMessage().endsWith("must be two digits)")){
                    // Takes the bad literal from between the first two double quotes in the
                    // message.
                    int f = ex.getMessage().indexOf('"');
                    int s = ex.getMessage().indexOf('"', f+1);
                    String dt = ex.getMessage().substring(f+1, s);
                    // The literal is expected to have year, month and day separated by '-'; only
                    // month and day are stripped of leading zeros and then padded to two digits.
                    String[] dtParts = dt.split("-");
                    String padded = String.format("%s-%s-%s",
                            dtParts[0],
                            StringUtils.leftPad(StringUtils.stripStart(dtParts[1], "0"), 2, '0'),
                            StringUtils.leftPad(StringUtils.stripStart(dtParts[2], "0"), 2, '0'));
                    selector = compiler.compile(expression.contains(dt) ? insertXsdate(expression).replace(dt, padded)
                            : String.format("xs:date(\"%s\")", padded))
                            .load();

                } else {
                    log.error("Ошибка разбора при вычислении параметра", ex);
                    throw new XbrlParameterCalculationError();
                }
            } catch (SaxonApiException sae){
                log.error("Ошибка разбора при вычислении параметра", sae);
                throw new XbrlParameterCalculationError();

            }
        }
        return selector;
    }

    private XdmValue calcParam(XbrlTaxonomyParameter param) throws XbrlParameterCalculationError {

        // A new compiler is built for each evaluation, with every prefix currently in pfx2nmsp
        // declared.
        XPathCompiler compiler = processor.newXPathCompiler();
        for(String prefix:pfx2nmsp.keySet())
            if(prefix!=null && !"".equals(prefix))
                compiler.declareNamespace(prefix, pfx2nmsp.get(prefix));
        XPathSelector selector;

        // Every variable must be declared before compiling, or Saxon rejects the expression;
        // unprefixed names get no namespace, and prefixed ones take the namespace mapped for their
        // prefix.
        List<String> vars = getVaribles(param.getSelect());
        if(!vars.isEmpty()) {
            for (String v : vars) {
                String pfx = getPrefix(v);
                if(StringUtils.isBlank(pfx)) {
                    compiler.declareVariable(new QName(v));
                } else {
                    QName vQname = new QName(pfx, pfx2nmsp.get(pfx), getLocalName(v));
                    compiler.declareVariable(vQname);
                }
            }
        }

        selector = getSelector(param.getSelect(), compiler);
        Map<QName, XdmValue> bindings = new HashMap<>();
        if(!vars.isEmpty()) {
            for (String v : vars) {
                // The referenced parameter is found by local name only, so "$par:x" and "$x" both
                // resolve to a parameter whose local name is x; if several parameters share that
                // local name, the first in hash order wins.
                Optional<XbrlTaxonomyParameter> pv = paramValues.keySet().stream().filter(it -> it.getName().getLocalPart().equals(getLocalName(v))).findFirst();
                if (pv.isPresent()) {
                    try {

                        XdmValue xdmValue;
                        // A parameter without a value is evaluated recursively first; for example,
                        // if A selects "$B + 1" and B selects "5", B becomes "5" and A evaluates
                        // to 6.
                        if (pv.get().getValue() == null) {
                            xdmValue = calcParam(pv.get());
                            // This is raised only for a required dependency whose evaluation gives
                            // no result, meaning an empty sequence.
                            if(pv.get().isRequired() && xdmValue==null){
                                log.error("Ошибка разбора при вычислении параметра " + param.getName().toString() + ": не передано значение обязательного параметра :" +v);
                                throw new XbrlParameterCalculationErrorRequiredValueIsNotProvided();
                            }
                        }
                        else {
                            xdmValue = pv.get().getXdmValue();
                        }

                        String pfx = getPrefix(v);
                        if(StringUtils.isBlank(pfx)) {
                            selector.setVariable(new QName(v), xdmValue);
                            // Bindings are recorded so that the date retry below can apply them to
                            // a newly compiled selector.
                            bindings.put(new QName(v), xdmValue);
                        } else {
                            QName vQname = new QName(pfx, pfx2nmsp.get(pfx), getLocalName(v));
                            selector.setVariable(vQname, xdmValue);
                            bindings.put(vQname, xdmValue);
                        }

                    } catch (net.sf.saxon.s9api.SaxonApiException e) {
                        log.error("Ошибка разбора при вычислении параметра", e);
                        throw new XbrlParameterCalculationError();
                    }
                } else {
                    // A variable that matches no parameter stops the whole calculation.
                    log.error("Переменная " + v + " ссылается на параметр, отсутствующий в тасксономии");
                    throw new XbrlParameterCalculationError();
                }
            }
        }
        XdmValue result = null;
        try {
            selector.setContextItem(getContext(processor));
            // evaluateSingle yields the first item or null for an empty result; the string form is
            // then stored on the parameter.
            result = selector.evaluateSingle();
            param.setValue(result != null ? result.toString() : null);
        } catch (SaxonApiException e) {
            // This handles date errors raised during evaluation, when the bad literal is produced
            // at run time rather than caught at compile time; the padding is the same as in
            // getSelector.
            try {
                if (e.getMessage().startsWith("Invalid date") && e.getMessage().endsWith("must be two digits)")) {
                    int f = e.getMessage().indexOf('"');
                    int s = e.getMessage().indexOf('"', f + 1);
                    String dt = e.getMessage().substring(f + 1, s);
                    String[] dtParts = dt.split("-");
                    String padded = String.format("%s-%s-%s",
                            dtParts[0],
                            StringUtils.leftPad(StringUtils.stripStart(dtParts[1], "0"), 2, '0'),
                            StringUtils.leftPad(StringUtils.stripStart(dtParts[2], "0"), 2, '0'));
                    // When the bad date is not in the expression text, only the padded date itself
                    // is compiled and evaluated.
                    XPathSelector _selector = compiler.compile(param.getSelect().contains(dt) ? insertXsdate(param.getSelect()).replace(dt, padded)
                            : String.format("xs:date(\"%s\")", padded))
                            .load();


                    _selector.setContextItem(getContext(processor));
                    // The saved bindings are reapplied because the new selector starts with no
                    // variable values.
                    for (Map.Entry<QName, XdmValue> b : bindings.entrySet())
                        _selector.setVariable(b.getKey(), b.getValue());
                    result = _selector.evaluateSingle();
                    param.setValue(result != null ? result.toString() : null);
                } else {
                    log.error("Ошибка разбора при вычислении параметра", e);
                    throw new XbrlParameterCalculationError();
                }
            } catch (SaxonApiException sae) {
                log.error("Ошибка разбора при вычислении параметра", sae);
                throw new XbrlParameterCalculationError();

            }
        }
        return result;
    }

    private List<XbrlTaxonomyParameter> readParamsFromFile(String taxonomyPath) {
        try {
            ZipFile zipFile = null;
            // Entry lookup is delegated to ZipUtils.findEntry; the zip is then opened separately
            // to read that entry.
            String entryFileName = ZipUtils.findEntry(taxonomyPath, "params-rend.xml");
            zipFile = new ZipFile(taxonomyPath);
            try (ZipFile openedZipFile = zipFile) {
            ZipEntry zipEntry = zipFile.getEntry(entryFileName);
            List<XbrlTaxonomyParameter>  res;
            try (InputStream inputStream = zipFile.getInputStream(zipEntry)){
                JAXBContext jaxbContext = JAXBContext.newInstance(XbrlTaxonomyParamsRend.class);
                Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                XbrlTaxonomyParamsRend params = (XbrlTaxonomyParamsRend) jaxbUnmarshaller.unmarshal(inputStream );
                // Each attribute on the parsed root is added to pfx2nmsp under its local name, so
                // prefixes declared in the params file become usable in select expressions.
                params.AnyAttr.forEach((q,n)->pfx2nmsp.put(q.getLocalPart(), n));
                // Each parameter element becomes an XbrlTaxonomyParameter built from its name,
                // select, required and as fields.
                res = Arrays.stream(params.link.parameter)
                        .map(it->new XbrlTaxonomyParameter(it.name, it.select, it.required, it.as)).collect(Collectors.toList());
            }
            zipFile.close();
            return res;
            }
        } catch (Exception ex) {
            // Any failure, including a missing entry or a JAXB error, is logged and gives an empty
            // list.
            log.error(ExceptionUtils.getStackTrace(ex));
            return new ArrayList<>();
        }
    }

    /**
     * Example: "max(//xbrli:instant)" becomes "max(//xbrli:instant/xs:date(.))". The scan finds
     * "max" at 0 and its closing bracket at 19, sees the tag in the argument, and inserts the
     * string at 19. A second call leaves the result unchanged, which is why getSelector's retry
     * can apply it again.
     */
    public static String insertXsdate(String expression){
        // если внутри max(...) или min(...) встречается xbrli:instant, xbrli:startDate или xbrli:endDate,
        // то перед закрывающей скобкой оператора вставляется /xs:date(.)

        String[] maxMinOperators = {"max", "min"};
        String[] dateTags = {"xbrli:instant", "xbrli:startDate",
                "xbrli:endDate"};

        boolean containsOperator = false;
        String foundOperator;
        for(String op: maxMinOperators) {
            // Plain substring tests, so any text containing "max" or "min" also leads into the
            // scan loop.
            containsOperator = expression.contains(op);
            if(containsOperator)
                break;
        }

        if(containsOperator){

            int startIndex = 0;
            while (startIndex < expression.length()){
                // start loop, search in whole expression, if 'min' or 'max' presents
                int indexOfAnyOperator =  expression.indexOf(maxMinOperators[0], startIndex);
                foundOperator = maxMinOperators[0];

                for(int i =1; i < maxMinOperators.length; i++){
                    int foundIndex = expression.indexOf(maxMinOperators[i], startIndex);
                    if(foundIndex != -1 && (indexOfAnyOperator == -1 || foundIndex < indexOfAnyOperator)) {
                        indexOfAnyOperator = foundIndex;
                        foundOperator = maxMinOperators[i];
                    }
                }


                if(indexOfAnyOperator == -1){
                    // has found nothing, exit from loop
                    startIndex = expression.length();
                    continue;
                }

                // From here on, startIndex points just after the operator name.
                startIndex = indexOfAnyOperator +foundOperator.length();

                // iterate by symbols, to find pairing close bracket
                int operatorClosedBracketIndex = startIndex;
                int numOfOpenedBrackets = 0;
                // The scan starts at the character right after the name; if that is not '(', the
                // depth stays 0 and the scan stops there, which the check below treats as having
                // no argument.
                for(int i = startIndex; i < expression.length(); i++){
                    if(expression.charAt(i) == '('){
                        numOfOpenedBrackets++;
                    } else if(expression.charAt(i) == ')'){
                        numOfOpenedBrackets--;
                    }

                    if(numOfOpenedBrackets == 0) {
                        operatorClosedBracketIndex = i;
                        break;
                    }
                }

                if(operatorClosedBracketIndex <= startIndex){
                    // no bracketed argument follows the operator name
                    continue;
                }

                // Starting at the closing bracket, this normally stops at once because that
                // character is ')', so the comparison below looks at the 11 characters just before
                // the bracket.
                int indexOfLastNonEmptyChar = operatorClosedBracketIndex;
                for(int i=operatorClosedBracketIndex; i > startIndex; i--){
                    if(expression.charAt(i) != ' '){
                        break;
                    }
                    indexOfLastNonEmptyChar--;
                }

                String xsdateStr = "/xs:date(.)";

                if(indexOfLastNonEmptyChar > 11){   // 11 is the length of xsdateStr
                    String lastSymbolsBeforeBracket = expression.substring(indexOfLastNonEmptyChar - xsdateStr.length(), indexOfLastNonEmptyChar);
                    if(lastSymbolsBeforeBracket.equals(xsdateStr)){
                        // Already ends with /xs:date(.) before the closing bracket.
                        startIndex = operatorClosedBracketIndex;
                        continue;
                    }
                }

                // This is the argument text between the operator's brackets, without the brackets
                // themselves.
                String expressionInsideOperator = expression.substring(startIndex+1, operatorClosedBracketIndex);
                boolean expressionContainsAnyTag = false;
                for(String tag: dateTags){
                    if(expressionInsideOperator.contains(tag)){
                        expressionContainsAnyTag = true;
                        break;
                    }
                }

                // Skipped arguments are rescanned from just after the operator name, so a nested
                // max or min inside them is still examined.
                if(!expressionContainsAnyTag){
                    continue;
                }

                // create final expression
                expression = expression.substring(0, operatorClosedBracketIndex)
                        + xsdateStr + expression.substring(operatorClosedBracketIndex);
                // Resumes the search after the inserted text, so the same call can never match the
                // new "/xs:date(.)" again.
                startIndex = operatorClosedBracketIndex + xsdateStr.length();
            }
        }
        return expression;
    }

}
