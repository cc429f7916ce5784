package com.fenbevel.gesturelock;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView {
	public static class Cell {}
	public static List<Cell> stringToPattern(String s) { return new ArrayList<Cell>(); }
	public static String printPattern(List<Cell> pattern) { return ""; }
}
