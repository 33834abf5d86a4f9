package com.dorsazo.ui.graph
