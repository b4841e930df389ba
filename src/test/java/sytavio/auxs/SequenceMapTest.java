/*
 * Checks SequenceMap.mapSequence on six codes, each made of three space-separated numbers. Each
 * pair differs in only its middle or its last number and must map to two different ActionType
 * constants, compared by identity.
 */
package sytavio.auxs;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import sytavio.enums.ActionType;

/**
 * The old three-number codes map to their action types, each code to one type.
 */
public class SequenceMapTest {

	@Test
	public void rootResectionAndMesialDriftHaveTheirOwnCodes() {
		// "900 9 0" and "900 6 0" share their first and last numbers, so only the middle one tells
		// root resection from mesial drift.
		assertSame(ActionType.ROOT_RESECTION, SequenceMap.mapSequence("900 9 0"));
		assertSame(ActionType.MESIAL_DRIFT, SequenceMap.mapSequence("900 6 0"));
	}

	@Test
	public void compositeFillingAndPreventiveResinHaveTheirOwnCodes() {
		assertSame(ActionType.FILLING_COMPOSITE, SequenceMap.mapSequence("200 3 1"));
		assertSame(ActionType.FILLING_PREVENTIVE_RESIN, SequenceMap.mapSequence("200 8 1"));
	}

	@Test
	public void temporaryAndPrefabricatedMetalCrownsHaveTheirOwnCodes() {
		assertSame(ActionType.CROWN_TEMPORARY, SequenceMap.mapSequence("500 0 4"));
		assertSame(ActionType.CROWN_PREFABRICATED_METAL, SequenceMap.mapSequence("500 0 9"));
	}
}
