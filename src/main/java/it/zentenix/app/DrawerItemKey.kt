package it.zentenix.app
