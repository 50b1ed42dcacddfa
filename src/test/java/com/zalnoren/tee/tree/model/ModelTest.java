/*
 * Tests of the tree model: serialization of a model loaded from a resource, allowsnull on an int
 * type, and equality and child lookup of choice links. importModel wraps type declarations in a
 * model element and imports them with the model convertor.
 */
package com.zalnoren.tee.tree.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zalnoren.tee.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ModelTest {

    static Model importModel(String types) throws Exception {
        return (Model) Util.getModelConvertor().importStructure(new ByteArrayInputStream(
                ("<model name=\"m\" version=\"1.0\">" + types + "</model>").getBytes("UTF-8")));
    }

    @Test
    public void modelWithLinksSurvivesSerialization() throws Exception {
        Model model = (Model) Util.getModelConvertor().importStructure(getClass().getResource("/osgi_config_model.xml"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round-trips through Java serialization; the link lookup afterwards checks that the copy
        // keeps its meta types, link type and cardinality.
        new ObjectOutputStream(bytes).writeObject(model);
        Model copy = (Model) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        Link link = copy.getMetaType("attribute").getLink(copy.getMetaType("cardinality"));
        assertSame(LinkType.SINGLE, link.getType());
        assertSame(LinkCardinality.ONE, link.getCardinality());
    }

    @Test
    public void integerTypeHonoursAllowsNull() throws Exception {
        Model model = importModel("<type name=\"n\" content=\"&int;\" allowsnull=\"false\"/>");
        try {
            // allowsnull="false" must reject a null value for the int type.
            model.createTreeNode("n", null, null);
            fail("a null int was accepted");
        } catch (ValidationException expected) {
        }
    }

    @Test
    public void choiceLinkChildrenByName() throws Exception {
        Model model = importModel("<type name=\"p\" description=\"p\"/><type name=\"a\" description=\"a\"/>"
                + "<type name=\"l\" description=\"l\"/>");
        ModelNode a = model.getMetaType("a");
        ModelNode l = model.getMetaType("l");
        // "a" and "l" share a bucket of the children's table, so the order they are added in shows
        ChoiceLink al = new ChoiceLink(model.getMetaType("p"), new ModelNode[] {a, l}, LinkCardinality.ANY);
        ChoiceLink la = new ChoiceLink(model.getMetaType("p"), new ModelNode[] {l, a}, LinkCardinality.ANY);
        // Equality and hash code must not depend on the order the children were given in.
        assertEquals(al, la);
        assertEquals(al.hashCode(), la.hashCode());
        // removeChild returns the node it removed, and the name is no longer found afterwards.
        assertSame(a, al.removeChild("a"));
        assertNull(al.getChild("a"));
    }
}
