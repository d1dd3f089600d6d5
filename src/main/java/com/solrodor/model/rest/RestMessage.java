package com.solrodor.model.rest;

// Created by RestModel; nothing calls it.
public interface RestMessage {
}
