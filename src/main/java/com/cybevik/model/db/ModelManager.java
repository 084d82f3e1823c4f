package com.cybevik.model.db;

public class ModelManager {
}
