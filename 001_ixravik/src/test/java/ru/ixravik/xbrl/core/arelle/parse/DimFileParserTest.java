/*
 * Writes a small dim XML file into a JUnit temp folder and runs DimFileParser.parse over it, with
 * a callback that stores each reported member by its mem-int name. It then checks the parent ids
 * the parser set.
 */
package ru.ixravik.xbrl.core.arelle.parse;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.ixravik.xbrl.core.model.XbrlDimension;

/**
 * The dim file gives each mem-int the parent it stands under, also after a nested member tree.
 */
class DimFileParserTest {

    @Test
    void aMemberAfterANestedTreeTakesItsOwnParent(@TempDir Path temp) throws Exception {
        // The tree puts Total under Axis, with Group and then Other under Total and Leaf under
        // Group, so Other opens only after the nested Group has closed.
        Path dim = Files.writeString(temp.resolve("dim.xml"), "<dim><linkRole role=\"r\">"
                + "<concept name=\"dim-int:Axis\" label=\"Ось\">"
                + "<concept name=\"mem-int:Total\" label=\"Всего\">"
                + "<concept name=\"mem-int:Group\" label=\"Группа\"><concept name=\"mem-int:Leaf\" label=\"Лист\"/></concept>"
                + "<concept name=\"mem-int:Other\" label=\"Прочее\"/>"
                + "</concept></concept></linkRole></dim>");
        Map<String, XbrlDimension> members = new HashMap<>();
        // The depth argument is ignored, and a repeated mem-int name would overwrite the earlier
        // entry in the map.
        DimFileParser.parse(dim.toString(), (depth, member) -> members.put(member.getMemInt(), member));

        assertThat(members.get("mem-int:Total").getParentId()).isNull();
        assertThat(members.get("mem-int:Leaf").getParentId()).isEqualTo(members.get("mem-int:Group").getId());
        // Other must point back to Total, not to Group or Leaf, which are the last members the
        // parser saw before it.
        assertThat(members.get("mem-int:Other").getParentId()).isEqualTo(members.get("mem-int:Total").getId());
    }
}
