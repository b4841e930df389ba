package belsatec.ddx;

import org.simpleframework.xml.Root;

/**
 * A note of a DDX case being imported (an entry of the case's "notes" list). The import reads the
 * list but uses none of a note's elements, so all of them are skipped.
 */
@Root(name = "note", strict = false)
public class CaseNoteXMLImport {
}
