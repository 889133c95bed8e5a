/*
 * Sample questionnaire project, written by hand in the form that the questionnaire designer generates
 * (see ../shared/notes/engine.md, "Questionnaire contract"). It is a stand-in for a real project: one
 * screen per control class, a few scripts, a loop, a folder and one quota. Project files: stubs/questionnaire/project/.
 */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDFolder;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDLoop;
import ims.mobile.quest.MDLoopElem;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDQuotaCell;
import ims.mobile.quest.MDSubQuest;

/**
 * Registers the questionnaire (screens, questions, loop, folder, quota) on the activity it is given.
 */
public class Activity_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f extends ProjectActivity {

	public Activity_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f(ProjectActivity pa) {
		super();
		ProjectActivity.This = pa;

		MDItem s1 = new MDItem("0123456789abcdef0123456789abce01", "q1");
		MDQuestion q1 = new MDQuestion("0123456789abcdef0123456789abcd01", "q1", 'S');
		q1.addAnswer(new MDAnswer("0123456789abcdef0123456789abca01", 1, "Group A", ""));
		q1.addAnswer(new MDAnswer("0123456789abcdef0123456789abca02", 2, "Group B", ""));
		s1.addQuestion(q1);
		pa.addScreen(s1);

		MDItem s2 = new MDItem("0123456789abcdef0123456789abce02", "q2");
		MDQuestion q2 = new MDQuestion("0123456789abcdef0123456789abcd02", "q2", 'M');
		q2.addAnswer(new MDAnswer("0123456789abcdef0123456789abca03", 1, "Bus", ""));
		q2.addAnswer(new MDAnswer("0123456789abcdef0123456789abca04", 2, "Tram", ""));
		q2.addAnswer(new MDAnswer("0123456789abcdef0123456789abca05", 3, "Train", ""));
		q2.addAnswer(new MDAnswer("0123456789abcdef0123456789abca06", 4, "Bicycle", ""));
		q2.addAnswer(new MDOtherAnswer("0123456789abcdef0123456789abca07", 98, "Other"));
		q2.addAnswer(new MDExclAnswer("0123456789abcdef0123456789abca08", 99, "None of these", ""));
		s2.addQuestion(q2);
		pa.addScreen(s2);

		MDItem s3 = new MDItem("0123456789abcdef0123456789abce03", "q3");
		MDQuestion q3 = new MDQuestion("0123456789abcdef0123456789abcd03", "q3", 'T', "city");
		s3.addQuestion(q3);
		pa.addScreen(s3);

		MDItem s4 = new MDItem("0123456789abcdef0123456789abce04", "q4");
		MDQuestion q4 = new MDQuestion("0123456789abcdef0123456789abcd04", "q4", 'N');
		s4.addQuestion(q4);
		pa.addScreen(s4);

		MDItem s5 = new MDItem("0123456789abcdef0123456789abce05", "q5");
		MDQuestion q5 = new MDQuestion("0123456789abcdef0123456789abcd05", "q5", 'N');
		s5.addQuestion(q5);
		pa.addScreen(s5);

		MDItem s6 = new MDItem("0123456789abcdef0123456789abce06", "q6");
		MDQuestion q6 = new MDQuestion("0123456789abcdef0123456789abcd06", "q6", 'N');
		s6.addQuestion(q6);
		pa.addScreen(s6);

		MDItem s7 = new MDItem("0123456789abcdef0123456789abce07", "q7");
		MDQuestion q7 = new MDQuestion("0123456789abcdef0123456789abcd07", "q7", 'T');
		s7.addQuestion(q7);
		pa.addScreen(s7);

		MDItem s8 = new MDItem("0123456789abcdef0123456789abce08", "q8");
		MDQuestion q8 = new MDQuestion("0123456789abcdef0123456789abcd08", "q8", 'T');
		s8.addQuestion(q8);
		pa.addScreen(s8);

		MDItem s9 = new MDItem("0123456789abcdef0123456789abce09", "q9");
		MDQuestion q9 = new MDQuestion("0123456789abcdef0123456789abcd09", "q9", 'T');
		s9.addQuestion(q9);
		pa.addScreen(s9);

		MDItem s10 = new MDItem("0123456789abcdef0123456789abce10", "q10");
		MDQuestion q10 = new MDQuestion("0123456789abcdef0123456789abcd10", "q10", 't');
		q10.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc901", "First shop"));
		q10.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc902", "Second shop"));
		s10.addQuestion(q10);
		pa.addScreen(s10);

		MDItem s11 = new MDItem("0123456789abcdef0123456789abce11", "q11");
		MDQuestion q11 = new MDQuestion("0123456789abcdef0123456789abcd11", "q11", 'n');
		q11.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc903", "... working"));
		q11.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc904", "... travelling"));
		s11.addQuestion(q11);
		pa.addScreen(s11);

		MDItem s12 = new MDItem("0123456789abcdef0123456789abce12", "q12");
		MDQuestion q12 = new MDQuestion("0123456789abcdef0123456789abcd12", "q12", 't');
		q12.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc905", "Hobby 1"));
		q12.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc906", "Hobby 2"));
		q12.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc907", "Hobby 3"));
		s12.addQuestion(q12);
		pa.addScreen(s12);

		MDItem s13 = new MDItem("0123456789abcdef0123456789abce13", "q13");
		MDQuestion q13 = new MDQuestion("0123456789abcdef0123456789abcd13", "q13", 's');
		q13.addAnswer(new MDAnswer("0123456789abcdef0123456789abca09", 1, "Bad", ""));
		q13.addAnswer(new MDAnswer("0123456789abcdef0123456789abca0a", 2, "Fair", ""));
		q13.addAnswer(new MDAnswer("0123456789abcdef0123456789abca0b", 3, "Good", ""));
		q13.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc908", "Price"));
		q13.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc909", "Punctuality"));
		s13.addQuestion(q13);
		pa.addScreen(s13);

		MDItem s14 = new MDItem("0123456789abcdef0123456789abce14", "q14");
		MDQuestion q14 = new MDQuestion("0123456789abcdef0123456789abcd14", "q14", 'm');
		q14.addAnswer(new MDAnswer("0123456789abcdef0123456789abca0c", 1, "Seen", ""));
		q14.addAnswer(new MDAnswer("0123456789abcdef0123456789abca0d", 2, "Bought", ""));
		q14.addAnswer(new MDExclAnswer("0123456789abcdef0123456789abca0e", 99, "Don't know", ""));
		q14.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc90a", "Brand A"));
		q14.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc90b", "Brand B"));
		s14.addQuestion(q14);
		pa.addScreen(s14);

		MDItem s15 = new MDItem("0123456789abcdef0123456789abce15", "q15");
		MDQuestion q15 = new MDQuestion("0123456789abcdef0123456789abcd15", "q15", 'm');
		q15.addAnswer(new MDAnswer("0123456789abcdef0123456789abca0f", 1, "Radio", ""));
		q15.addAnswer(new MDAnswer("0123456789abcdef0123456789abca10", 2, "TV", ""));
		q15.addAnswer(new MDOtherAnswer("0123456789abcdef0123456789abca11", 98, "Other"));
		q15.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc90c", "Morning"));
		q15.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc90d", "Evening"));
		s15.addQuestion(q15);
		pa.addScreen(s15);

		MDItem s16 = new MDItem("0123456789abcdef0123456789abce16", "q16");
		MDQuestion q16 = new MDQuestion("0123456789abcdef0123456789abcd16", "q16", 'n');
		q16.addAnswer(new MDOtherAnswer("0123456789abcdef0123456789abca12", 1, "Cups"));
		q16.addAnswer(new MDExclAnswer("0123456789abcdef0123456789abca13", 99, "Never", ""));
		q16.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc90e", "Coffee"));
		q16.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc90f", "Tea"));
		s16.addQuestion(q16);
		pa.addScreen(s16);

		MDItem s17 = new MDItem("0123456789abcdef0123456789abce17", "q17");
		MDQuestion q17 = new MDQuestion("0123456789abcdef0123456789abcd17", "q17", 'n');
		q17.addAnswer(new MDOtherAnswer("0123456789abcdef0123456789abca14", 1, "Cars"));
		q17.addAnswer(new MDOtherAnswer("0123456789abcdef0123456789abca15", 2, "Bikes"));
		q17.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc910", "Left lane"));
		q17.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc911", "Right lane"));
		s17.addQuestion(q17);
		pa.addScreen(s17);

		MDItem s18 = new MDItem("0123456789abcdef0123456789abce18", "q18");
		MDQuestion q18 = new MDQuestion("0123456789abcdef0123456789abcd18", "q18", 's');
		q18.addAnswer(new MDAnswer("0123456789abcdef0123456789abca16", 1, "1", ""));
		q18.addAnswer(new MDAnswer("0123456789abcdef0123456789abca17", 2, "2", ""));
		q18.addAnswer(new MDAnswer("0123456789abcdef0123456789abca18", 3, "3", ""));
		q18.addAnswer(new MDAnswer("0123456789abcdef0123456789abca19", 4, "4", ""));
		q18.addAnswer(new MDAnswer("0123456789abcdef0123456789abca1a", 5, "5", ""));
		q18.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc912", "Cheap<vs>Expensive"));
		q18.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc913", "Slow<vs>Fast"));
		s18.addQuestion(q18);
		pa.addScreen(s18);

		MDItem s19 = new MDItem("0123456789abcdef0123456789abce19", "q19");
		MDQuestion q19 = new MDQuestion("0123456789abcdef0123456789abcd19", "q19", 's');
		q19.addAnswer(new MDAnswer("0123456789abcdef0123456789abca1b", 1, "Price", ""));
		q19.addAnswer(new MDAnswer("0123456789abcdef0123456789abca1c", 2, "Speed", ""));
		q19.addAnswer(new MDAnswer("0123456789abcdef0123456789abca1d", 3, "Comfort", ""));
		q19.addAnswer(new MDAnswer("0123456789abcdef0123456789abca1e", 4, "Safety", ""));
		q19.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc914", "Most"));
		q19.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc915", "Least"));
		s19.addQuestion(q19);
		pa.addScreen(s19);

		MDItem s20 = new MDItem("0123456789abcdef0123456789abce20", "q20");
		MDQuestion q20 = new MDQuestion("0123456789abcdef0123456789abcd20", "q20", 'S');
		q20.addAnswer(new MDAnswer("0123456789abcdef0123456789abca1f", 1, "1", ""));
		q20.addAnswer(new MDAnswer("0123456789abcdef0123456789abca20", 2, "2", ""));
		q20.addAnswer(new MDAnswer("0123456789abcdef0123456789abca21", 3, "3", ""));
		q20.addAnswer(new MDAnswer("0123456789abcdef0123456789abca22", 4, "4", ""));
		q20.addAnswer(new MDAnswer("0123456789abcdef0123456789abca23", 5, "5", ""));
		s20.addQuestion(q20);
		pa.addScreen(s20);

		MDItem s21 = new MDItem("0123456789abcdef0123456789abce21", "q21");
		MDQuestion q21 = new MDQuestion("0123456789abcdef0123456789abcd21", "q21", 'S');
		q21.addAnswer(new MDAnswer("0123456789abcdef0123456789abca24", 97, "None of these", ""));
		q21.addAnswer(new MDOtherAnswer("0123456789abcdef0123456789abca25", 98, "Other"));
		s21.addQuestion(q21);
		pa.addScreen(s21);

		MDItem s22 = new MDItem("0123456789abcdef0123456789abce22", "q22");
		MDQuestion q22 = new MDQuestion("0123456789abcdef0123456789abcd22", "q22", 'S');
		q22.addAnswer(new MDAnswer("0123456789abcdef0123456789abca26", 1, "Zebra", ""));
		q22.addAnswer(new MDAnswer("0123456789abcdef0123456789abca27", 2, "Lion", ""));
		q22.addAnswer(new MDAnswer("0123456789abcdef0123456789abca28", 3, "Cat", ""));
		q22.addAnswer(new MDAnswer("0123456789abcdef0123456789abca29", 4, "Eagle", ""));
		s22.addQuestion(q22);
		pa.addScreen(s22);

		MDItem s23 = new MDItem("0123456789abcdef0123456789abce23", "q23");
		MDQuestion q23 = new MDQuestion("0123456789abcdef0123456789abcd23", "q23", 'M');
		q23.addAnswer(new MDAnswer("0123456789abcdef0123456789abca2a", 1, "English", ""));
		q23.addAnswer(new MDAnswer("0123456789abcdef0123456789abca2b", 2, "German", ""));
		q23.addAnswer(new MDAnswer("0123456789abcdef0123456789abca2c", 3, "Polish", ""));
		q23.addAnswer(new MDAnswer("0123456789abcdef0123456789abca2d", 4, "French", ""));
		q23.addAnswer(new MDOtherAnswer("0123456789abcdef0123456789abca2e", 98, "Other"));
		s23.addQuestion(q23);
		pa.addScreen(s23);

		MDItem s24 = new MDItem("0123456789abcdef0123456789abce24", "q24");
		MDQuestion q24 = new MDQuestion("0123456789abcdef0123456789abcd24", "q24", 'M');
		q24.addAnswer(new MDAnswer("0123456789abcdef0123456789abca2f", 1, "Phone", ""));
		q24.addAnswer(new MDAnswer("0123456789abcdef0123456789abca30", 2, "Tablet", ""));
		q24.addAnswer(new MDAnswer("0123456789abcdef0123456789abca31", 3, "Laptop", ""));
		s24.addQuestion(q24);
		pa.addScreen(s24);

		MDItem s25 = new MDItem("0123456789abcdef0123456789abce25", "q25");
		MDQuestion q25 = new MDQuestion("0123456789abcdef0123456789abcd25", "q25", 'M');
		q25.addAnswer(new MDAnswer("0123456789abcdef0123456789abca32", 1, "Mon-Fri", ""));
		q25.addAnswer(new MDAnswer("0123456789abcdef0123456789abca33", 2, "Saturday", ""));
		q25.addAnswer(new MDAnswer("0123456789abcdef0123456789abca34", 3, "Sunday", ""));
		s25.addQuestion(q25);
		pa.addScreen(s25);

		MDItem s26 = new MDItem("0123456789abcdef0123456789abce26", "q26");
		MDQuestion q26 = new MDQuestion("0123456789abcdef0123456789abcd26", "q26", 'B');
		q26.addAnswer(new MDAnswer("0123456789abcdef0123456789abca35", 1, "Continue", ""));
		s26.addQuestion(q26);
		pa.addScreen(s26);

		MDItem s27 = new MDItem("0123456789abcdef0123456789abce27", "q27");
		MDQuestion q27 = new MDQuestion("0123456789abcdef0123456789abcd27", "q27", 'B');
		q27.addAnswer(new MDAnswer("0123456789abcdef0123456789abca36", 1, "I agree", ""));
		s27.addQuestion(q27);
		pa.addScreen(s27);

		MDItem s28 = new MDItem("0123456789abcdef0123456789abce28", "q28");
		MDQuestion q28 = new MDQuestion("0123456789abcdef0123456789abcd28", "q28", 'B');
		q28.addAnswer(new MDAnswer("0123456789abcdef0123456789abca37", 1, "I have read the information", ""));
		s28.addQuestion(q28);
		pa.addScreen(s28);

		MDItem s29 = new MDItem("0123456789abcdef0123456789abce29", "q29");
		MDQuestion q29 = new MDQuestion("0123456789abcdef0123456789abcd29", "q29", 'G');
		q29.addAnswer(new MDAnswer("0123456789abcdef0123456789abca38", 1, "Red", "img/red.png"));
		q29.addAnswer(new MDAnswer("0123456789abcdef0123456789abca39", 2, "Green", "img/green.png"));
		q29.addAnswer(new MDAnswer("0123456789abcdef0123456789abca3a", 3, "Blue", "img/blue.png"));
		s29.addQuestion(q29);
		pa.addScreen(s29);

		MDItem s30 = new MDItem("0123456789abcdef0123456789abce30", "q30");
		MDQuestion q30 = new MDQuestion("0123456789abcdef0123456789abcd30", "q30", 'U');
		q30.addAnswer(new MDAnswer("0123456789abcdef0123456789abca3b", 1, "Red", "img/red.png"));
		q30.addAnswer(new MDAnswer("0123456789abcdef0123456789abca3c", 2, "Green", "img/green.png"));
		q30.addAnswer(new MDAnswer("0123456789abcdef0123456789abca3d", 3, "Blue", "img/blue.png"));
		s30.addQuestion(q30);
		pa.addScreen(s30);

		MDItem s31 = new MDItem("0123456789abcdef0123456789abce31", "q31");
		MDQuestion q31 = new MDQuestion("0123456789abcdef0123456789abcd31", "q31", 'M');
		q31.addAnswer(new MDAnswer("0123456789abcdef0123456789abca3e", 1, "west;rect;0,0,100,100", ""));
		q31.addAnswer(new MDAnswer("0123456789abcdef0123456789abca3f", 2, "east;rect;100,0,200,100", ""));
		s31.addQuestion(q31);
		pa.addScreen(s31);

		MDItem s32 = new MDItem("0123456789abcdef0123456789abce32", "q32");
		MDQuestion q32 = new MDQuestion("0123456789abcdef0123456789abcd32", "q32", 'O');
		q32.addAnswer(new MDAnswer("0123456789abcdef0123456789abca40", 1, "Price", ""));
		q32.addAnswer(new MDAnswer("0123456789abcdef0123456789abca41", 2, "Quality", ""));
		q32.addAnswer(new MDAnswer("0123456789abcdef0123456789abca42", 3, "Service", ""));
		q32.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc916", "Rank 1"));
		q32.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc917", "Rank 2"));
		q32.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc918", "Rank 3"));
		s32.addQuestion(q32);
		pa.addScreen(s32);

		MDItem s33 = new MDItem("0123456789abcdef0123456789abce33", "q33");
		MDQuestion q33 = new MDQuestion("0123456789abcdef0123456789abcd33", "q33", 'O');
		q33.addAnswer(new MDAnswer("0123456789abcdef0123456789abca43", 1, "Price", ""));
		q33.addAnswer(new MDAnswer("0123456789abcdef0123456789abca44", 2, "Quality", ""));
		q33.addAnswer(new MDAnswer("0123456789abcdef0123456789abca45", 3, "Service", ""));
		q33.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc919", "Rank 1"));
		q33.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc91a", "Rank 2"));
		q33.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc91b", "Rank 3"));
		s33.addQuestion(q33);
		pa.addScreen(s33);

		MDItem s34 = new MDItem("0123456789abcdef0123456789abce34", "q34");
		MDQuestion q34 = new MDQuestion("0123456789abcdef0123456789abcd34", "q34", 'O');
		q34.addAnswer(new MDAnswer("0123456789abcdef0123456789abca46", 1, "Price", ""));
		q34.addAnswer(new MDAnswer("0123456789abcdef0123456789abca47", 2, "Quality", ""));
		q34.addAnswer(new MDAnswer("0123456789abcdef0123456789abca48", 3, "Service", ""));
		q34.addAnswer(new MDExclAnswer("0123456789abcdef0123456789abca49", 99, "None of them", ""));
		q34.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc91c", "Rank 1"));
		q34.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc91d", "Rank 2"));
		q34.addSubQuest(new MDSubQuest("0123456789abcdef0123456789abc91e", "Rank 3"));
		s34.addQuestion(q34);
		pa.addScreen(s34);

		MDLoop loop1 = new MDLoop("0123456789abcdef0123456789abcf02", "R1");
		loop1.setTitle("Brands");
		MDLoopElem elem1 = new MDLoopElem("b001");
		elem1.setVar("brand", "Brand A");
		loop1.addLoopElem(elem1);
		MDLoopElem elem2 = new MDLoopElem("b002");
		elem2.setVar("brand", "Brand B");
		loop1.addLoopElem(elem2);
		pa.addItem(loop1);

		MDItem s35 = new MDItem("0123456789abcdef0123456789abce35", "q35");
		MDQuestion q35 = new MDQuestion("0123456789abcdef0123456789abcd35", "q35", 'N');
		s35.addQuestion(q35);
		loop1.addItem(s35);

		MDItem s36 = new MDItem("0123456789abcdef0123456789abce36", "q36");
		MDQuestion q36 = new MDQuestion("0123456789abcdef0123456789abcd36", "q36", 'S');
		q36.addAnswer(new MDAnswer("0123456789abcdef0123456789abca4a", 1, "1", ""));
		q36.addAnswer(new MDAnswer("0123456789abcdef0123456789abca4b", 2, "2", ""));
		q36.addAnswer(new MDAnswer("0123456789abcdef0123456789abca4c", 3, "3", ""));
		q36.addAnswer(new MDAnswer("0123456789abcdef0123456789abca4d", 4, "4", ""));
		q36.addAnswer(new MDAnswer("0123456789abcdef0123456789abca4e", 5, "5", ""));
		s36.addQuestion(q36);
		loop1.addItem(s36);

		MDItem s37 = new MDItem("0123456789abcdef0123456789abce37", "q37");
		MDQuestion q37 = new MDQuestion("0123456789abcdef0123456789abcd37", "q37", 'S');
		q37.addAnswer(new MDAnswer("0123456789abcdef0123456789abca4f", 1, "Yes", ""));
		q37.addAnswer(new MDAnswer("0123456789abcdef0123456789abca50", 2, "No", ""));
		s37.addQuestion(q37);
		pa.addScreen(s37);

		MDFolder folder1 = new MDFolder("0123456789abcdef0123456789abcf01", "F1");
		folder1.setTitle("Media and device questions");
		pa.addItem(folder1);

		MDItem s38 = new MDItem("0123456789abcdef0123456789abce38", "q38");
		MDQuestion q38 = new MDQuestion("0123456789abcdef0123456789abcd38", "q38", 'S');
		q38.addAnswer(new MDAnswer("0123456789abcdef0123456789abca51", 1, "Yes", ""));
		q38.addAnswer(new MDAnswer("0123456789abcdef0123456789abca52", 2, "No", ""));
		s38.addQuestion(q38);
		folder1.addItem(s38);

		MDItem s39 = new MDItem("0123456789abcdef0123456789abce39", "q39");
		folder1.addItem(s39);

		MDItem s40 = new MDItem("0123456789abcdef0123456789abce40", "q40");
		folder1.addItem(s40);

		MDItem s41 = new MDItem("0123456789abcdef0123456789abce41", "q41");
		MDQuestion q41 = new MDQuestion("0123456789abcdef0123456789abcd41", "q41", 'T');
		s41.addQuestion(q41);
		folder1.addItem(s41);

		MDItem s42 = new MDItem("0123456789abcdef0123456789abce42", "q42");
		MDQuestion q42 = new MDQuestion("0123456789abcdef0123456789abcd42", "q42", 'T');
		s42.addQuestion(q42);
		folder1.addItem(s42);

		MDItem s43 = new MDItem("0123456789abcdef0123456789abce43", "q43");
		MDQuestion q43 = new MDQuestion("0123456789abcdef0123456789abcd43", "q43", 'T');
		s43.addQuestion(q43);
		folder1.addItem(s43);

		MDItem s44 = new MDItem("0123456789abcdef0123456789abce44", "q44");
		MDQuestion q44 = new MDQuestion("0123456789abcdef0123456789abcd44", "q44", 'T');
		s44.addQuestion(q44);
		folder1.addItem(s44);

		MDItem s45 = new MDItem("0123456789abcdef0123456789abce45", "q45");
		MDQuestion q45 = new MDQuestion("0123456789abcdef0123456789abcd45", "q45", 'T');
		s45.addQuestion(q45);
		folder1.addItem(s45);

		MDItem s46 = new MDItem("0123456789abcdef0123456789abce46", "q46");
		MDQuestion q46 = new MDQuestion("0123456789abcdef0123456789abcd46", "q46", 'T');
		s46.addQuestion(q46);
		folder1.addItem(s46);

		MDItem s47 = new MDItem("0123456789abcdef0123456789abce47", "q47");
		MDQuestion q47 = new MDQuestion("0123456789abcdef0123456789abcd47", "q47", 'T');
		s47.addQuestion(q47);
		folder1.addItem(s47);

		MDItem s48 = new MDItem("0123456789abcdef0123456789abce48", "q48");
		pa.addScreen(s48);

		MDQuota quota1 = new MDQuota("0123456789abcdef0123456789abcb01", new String[] {"0123456789abcdef0123456789abcd01"}, "Group", new MDQuotaCell[] {
				new MDQuotaCell(new String[] {"0123456789abcdef0123456789abca01"}, 'Y', 5, "Group A"),
				new MDQuotaCell(new String[] {"0123456789abcdef0123456789abca02"}, 'Y', 5, "Group B")});
		quota1.setShowQuota(true);
		pa.addQuota(quota1);
	}
}
