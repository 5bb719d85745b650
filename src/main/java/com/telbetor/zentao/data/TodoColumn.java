package com.telbetor.zentao.data;

public enum TodoColumn {
    name, desc, pri, status, type, date, begin, end
}
