package com.dorteren.cn31360;

/**
 * The add-record web forms: the same page host as DetailActivity.
 */
public class AddActivity extends DetailActivity {
}
